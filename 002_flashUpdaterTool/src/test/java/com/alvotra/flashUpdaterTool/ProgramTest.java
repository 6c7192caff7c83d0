/*
 * Starts the program once per test class by calling FlashUpdater.main, finds its window among the
 * open frames, and lets subclasses drive that window as a user would. Board runs a Python script
 * on a /dev/ttyACM path of its own and collects its output lines on a daemon thread, so tests can
 * wait for what the board says. Reads of Swing components go through onEdt, and every wait polls
 * every 20 ms for up to WAIT milliseconds before failing. Button presses are posted with
 * invokeLater, and dialogs and file choosers that come up are found and answered through dialog,
 * answer and choose.
 */
package com.alvotra.flashUpdaterTool;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/*
 * Starts the program through FlashUpdater.main, once for each test class,
 * and drives its window as a user would, against the board stand-in
 */
public abstract class ProgramTest {

    /**
     * Milliseconds that each wait in these tests allows before it fails.
     */
    static final int WAIT = 10000;

    static UIManager window;

    /**
     * Shared by every Board made in this JVM, so each gets a different path: the first is
     * /dev/ttyACM240, the next /dev/ttyACM241.
     */
    private static int nextPort = 240;

    private static final List<Board> boards = new ArrayList<>();

    @BeforeClass
    public static void startProgram() throws Exception {
        // main returns only after its invokeAndWait has built and shown the window, so the frame
        // is already listed here; if several UIManager frames exist, the last one in getFrames
        // order is kept.
        FlashUpdater.main(new String[0]);
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof UIManager) {
                window = (UIManager) frame;
            }
        }
    }

    @AfterClass
    public static void stopBoards() {
        for (Board board : boards) {
            // Ends each listed board process without waiting for it to exit.
            board.process.destroy();
        }
    }

    /* The board stand-in, on a /dev/ttyACM port of its own */
    static class Board {
        final Process process;
        final String port = "/dev/ttyACM" + nextPort++;
        final File flash = File.createTempFile("flash", ".bin");
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        /**
         * Starts at 1 so that expect never matches the first output line, the one the constructor
         * waits for before returning.
         */
        private int seen = 1;

        Board(String... options) throws Exception {
            // The script path is relative, so it is resolved from the working directory the tests
            // run in.
            List<String> command = new ArrayList<>(List.of("/usr/bin/python3", "../stubs/nucleo_board.py", "--link", port, "--flash", flash.getPath()));
            command.addAll(List.of(options));
            flash.deleteOnExit();
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            boards.add(this);
            // The reader runs until the process output ends; a read error is added as a line so
            // that expect's failure message shows it.
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    lines.add(e.toString());
                }
            });
            reader.setDaemon(true);
            reader.start();
            // The board counts as ready once it has printed a line and its port path exists.
            await("board on " + port, () -> !lines.isEmpty() && new File(port).exists());
        }

        /* Waits for a line of the board's output holding the text, after those already expected */
        String expect(String text) throws Exception {
            long end = System.currentTimeMillis() + WAIT;
            while (System.currentTimeMillis() < end) {
                // Each line is looked at only once: lines passed over are not matched by later
                // calls, so calls must follow the board's output order.
                while (seen < lines.size()) {
                    String line = lines.get(seen++);
                    if (line.contains(text)) {
                        return line;
                    }
                }
                Thread.sleep(20);
            }
            fail("the board did not say '" + text + "': " + lines);
            return null;
        }

        void stop() throws Exception {
            process.destroy();
            process.waitFor();
        }
    }

    /* Picks the board's port in the Port list and presses Open */
    static void open(Board board) throws Exception {
        JComboBox<?> ports = find(window, JComboBox.class, null);
        // Waits until the timer-driven refresh has put the board's port in the list before
        // selecting it.
        await("port listed", () -> ((javax.swing.DefaultComboBoxModel<?>) ports.getModel()).getIndexOf(board.port) >= 0);
        SwingUtilities.invokeAndWait(() -> ports.setSelectedItem(board.port));
        click("Open");
    }

    static void click(String text) throws Exception {
        AbstractButton button = find(window, AbstractButton.class, text);
        assertTrue(text + " not found", button != null);
        // invokeLater keeps the test thread from blocking when the click shows a modal dialog,
        // which would hold invokeAndWait until the dialog closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    /* The first component of that type, and with that text if one is given; menus are searched too */
    static <T> T find(Container root, Class<T> type, String text) {
        // A JMenu keeps its items in its popup rather than among its children, so
        // getMenuComponents is searched instead; the walk is depth first and stops at the first
        // match.
        for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            // Text is compared only on buttons and menu items, so when a text is given no other
            // kind of component is returned.
            if (type.isInstance(c) && (text == null || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            T inner = c instanceof Container ? find((Container) c, type, text) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Unlike find, this does not search menu popups; matches are appended in the same depth-first
     * order.
     */
    static <T> List<T> all(Container root, Class<T> type, List<T> found) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                all((Container) c, type, found);
            }
        }
        return found;
    }

    static <T> T onEdt(Callable<T> read) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A checked exception from the read is wrapped here, and invokeAndWait rethrows it
                // on the test thread as an InvocationTargetException.
                result[0] = read.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (!onEdt(condition)) {
            // The deadline is checked only after a false answer, so a condition that turns true on
            // the last poll still passes.
            if (System.currentTimeMillis() > end) {
                fail("still waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static JDialog dialog() throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // Only a showing dialog counts, because closed dialogs can remain in getWindows.
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(20);
        }
        fail("no dialog came up");
        return null;
    }

    /* Waits for a message dialog, presses its button (0: OK or Yes, 1: No) and gives its message */
    static Object answer(int option) throws Exception {
        JDialog dialog = dialog();
        JOptionPane pane = find(dialog, JOptionPane.class, null);
        // The message is read before the button is pressed, while the pane still holds it.
        Object message = pane.getMessage();
        // Buttons are taken in component order, so the option index follows their order in the
        // pane.
        AbstractButton button = all(pane, AbstractButton.class, new ArrayList<>()).get(option);
        SwingUtilities.invokeLater(button::doClick);
        await("dialog closed", () -> !dialog.isShowing());
        return message;
    }

    /* Chooses a file in the file chooser that came up */
    static void choose(File file) throws Exception {
        JDialog dialog = dialog();
        JFileChooser chooser = find(dialog, JFileChooser.class, null);
        SwingUtilities.invokeLater(() -> {
            // Selecting and approving in one Swing task makes the chooser close with exactly this
            // file.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        await("file chosen", () -> !dialog.isShowing());
    }
}
