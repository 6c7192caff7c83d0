/*
 * Checks the window the program opens and how its Port list follows ports that appear and
 * disappear. Boards are started and stopped during the tests so that their /dev/ttyACM paths come
 * and go, and where a test must show that the list did not change, it sleeps for two refresh
 * periods.
 */
package com.alvotra.flashUpdaterTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest extends ProgramTest {

    /* The names in the Port list; read on the Swing thread */
    static List<Object> ports() {
        // The Port list is the first combo box in the window; callers run this on the Swing thread
        // through onEdt or await.
        JComboBox<?> ports = find(window, JComboBox.class, null);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < ports.getItemCount(); i++) {
            names.add(ports.getItemAt(i));
        }
        return names;
    }

    @Test
    public void mainOpensTheWindowWithThePortsListed() throws Exception {
        assertEquals("BlueNRG FW Updater v2.1.0", window.getTitle());
        assertNotNull(window.getIconImage());
        JMenuBar menus = window.getJMenuBar();
        assertEquals(List.of("File", "Tools", "Help"), List.of(menus.getMenu(0).getText(), menus.getMenu(1).getText(), menus.getMenu(2).getText()));
        assertNotNull(find(window, JButton.class, "Open"));
        assertNotNull(find(window, JButton.class, "Update FW >>>"));
        // The list must match what a fresh JsscPortManager reports, the same source the program's
        // refresh timer reads.
        assertArrayEquals(new JsscPortManager(null, null).portList(), onEdt(StartTest::ports).toArray());
    }

    @Test
    public void portListFollowsPortsThatComeAndGoWhileNoneIsOpen() throws Exception {
        Board first = new Board();
        Board second = new Board();
        await("both ports listed", () -> ports().containsAll(List.of(first.port, second.port)));
        JComboBox<?> ports = find(window, JComboBox.class, null);
        SwingUtilities.invokeAndWait(() -> ports.setSelectedItem(second.port));
        // Two periods give the timer at least one run; the list is only refilled when the names
        // change, so the user's selection survives.
        Thread.sleep(2 * FlashUpdater.PORT_LIST_PERIOD);
        assertEquals("the user's choice is kept", second.port, onEdt(ports::getSelectedItem));

        open(first);
        await("port open", () -> find(window, JButton.class, "Close") != null);
        second.stop();
        Thread.sleep(2 * FlashUpdater.PORT_LIST_PERIOD);
        assertTrue("the list stays while a port is open", onEdt(StartTest::ports).contains(second.port));

        // Once the port is closed, the next refresh can drop the stopped board's port from the
        // list.
        click("Close");
        await("the gone port unlisted", () -> !ports().contains(second.port) && ports().contains(first.port));
    }

    @Test
    public void aPortThatFailsToOpenLeavesTheListFollowingPorts() throws Exception {
        Board gone = new Board();
        await("port listed", () -> ports().contains(gone.port));
        JComboBox<?> ports = find(window, JComboBox.class, null);
        // Selecting, deleting the path and pressing Open within one Swing task means no timer
        // refresh can run in between, so the port is still listed when Open is pressed.
        SwingUtilities.invokeLater(() -> {
            ports.setSelectedItem(gone.port);
            new File(gone.port).delete(); // unplugged after it was listed
            find(window, JButton.class, "Open").doClick();
        });
        assertTrue(answer(0).toString().contains("Port not found"));

        // A new board's port showing up proves the failed open left the timer refresh working.
        Board next = new Board();
        await("the list follows the ports again", () -> ports().contains(next.port) && !ports().contains(gone.port));
    }
}
