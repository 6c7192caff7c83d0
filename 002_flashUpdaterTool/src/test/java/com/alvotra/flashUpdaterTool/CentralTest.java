/*
 * Drives the Profile Central side of the program against one board process started with the
 * central app, which every test of the class shares. Each test starts from an open port whose
 * first discovery has ended and closes the port afterwards, so no test depends on another's
 * connection state. The connect and disconnect helpers pick a device by name, then wait both for
 * the board's own output line and for the window to change. Reads of Swing components run on the
 * Swing thread through onEdt and await.
 */
package com.alvotra.flashUpdaterTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The Profile Central board: discovery, connection and the profiles' controls */
public class CentralTest extends ProgramTest {

    static Board board;

    /**
     * JUnit runs the superclass's BeforeClass first, so the program window already exists when
     * this board is started.
     */
    @BeforeClass
    public static void startBoard() throws Exception {
        board = new Board("--app", "central");
    }

    @Before
    public void openPort() throws Exception {
        open(board);
        // The discovery line is expected here so that later expect calls only look past it, since
        // expect consumes the lines it passes.
        board.expect("discovery");
        await("first discovery ended", () -> button("Connect").isVisible() && button("Connect").isEnabled());
    }

    @After
    public void closePort() throws Exception {
        click("Close");
        // Waiting for Open to come back means the next test's open starts from a closed port.
        await("port closed", () -> button("Open") != null);
    }

    static JButton button(String text) {
        return find(window, JButton.class, text);
    }

    static JComboBox<?> devices() {
        // Index 1 skips the Port list, which is the first combo box in component order and the one
        // open picks through find.
        return all(window, JComboBox.class, new ArrayList<>()).get(1);
    }

    static String shown() {
        return find(window, JEditorPane.class, null).getText();
    }

    static String log() {
        return find(window, JTextArea.class, null).getText();
    }

    static void connect(String name, String profile) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The loop does not stop at a match, so with duplicate names the last one would be
            // selected; the first test checks that each name is listed only once.
            for (int i = 0; i < devices().getItemCount(); i++) {
                if (((Device) devices().getItemAt(i)).getName().equals(name)) {
                    devices().setSelectedIndex(i);
                }
            }
        });
        click("Connect");
        // The board must report the connection before the window is checked, and the wait then
        // holds until the profile name appears in the shown panel.
        board.expect("connected to " + name);
        await(profile, () -> button("Disconnect") != null && shown().contains(profile));
    }

    static void disconnect(String name) throws Exception {
        click("Disconnect");
        board.expect("disconnected from " + name);
        await("disconnected", () -> button("Connect") != null && button("Scan").isEnabled());
    }

    @Test
    public void openShowsTheCentralPanelWithEachPeripheralFoundOnce() throws Exception {
        assertTrue(onEdt(CentralTest::shown).contains("BlueNRG Profile Central v1.0"));
        assertEquals(List.of("HRM", "FindMe", "AlertNotif", "Keyboard"), onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < devices().getItemCount(); i++) {
                names.add(((Device) devices().getItemAt(i)).getName());
            }
            return names;
        }));
        assertTrue(onEdt(() -> button("Scan").isVisible() && button("Scan").isEnabled() && !button("Update FW >>>").isEnabled()));
    }

    @Test
    public void scanRunsADiscoveryAndEnablesConnectWhenItEnds() throws Exception {
        click("Scan");
        board.expect("discovery");
        await("discovery ended", () -> button("Scan").isEnabled() && button("Connect").isEnabled() && devices().getItemCount() == 4);
    }

    @Test
    public void connectShowsTheProfileAndItsNotificationsUntilDisconnected() throws Exception {
        connect("HRM", "Profile: Heart Rate");
        await("notifications logged", () -> log().contains("Heart Rate: 72 bpm\nHeart Rate: 72 bpm\n"));
        // While connected, both scanning and choosing another device are disabled.
        assertFalse(onEdt(() -> button("Scan").isEnabled() || devices().isEnabled()));
        disconnect("HRM");
        assertFalse(onEdt(CentralTest::shown).contains("Profile"));
    }

    @Test
    public void profileButtonsSendTheirCommandsToThePeripheral() throws Exception {
        connect("FindMe", "Profile: Find Me Target");
        // The clicks must reach the board in this order, because expect never goes back to lines
        // it has already passed.
        for (String alert : List.of("No Alert", "Mild Alert", "High Alert")) {
            click(alert);
            board.expect("FindMe: " + alert);
        }
        await("answers logged", () -> log().contains("FindMe: High Alert"));
        disconnect("FindMe");
        assertFalse(onEdt(() -> button("High Alert").isVisible()));

        connect("AlertNotif", "Profile: Alert Notification");
        click("Enable");
        board.expect("AlertNotif: new alerts enabled");
        click("Disable");
        board.expect("AlertNotif: new alerts disabled");
        click("Get now");
        board.expect("AlertNotif: new alert: missed call");
        disconnect("AlertNotif");
        assertFalse(onEdt(() -> button("Get now").isVisible()));
    }

    @Test
    public void unsupportedProfileIsReported() throws Exception {
        // Index 3 is Keyboard, following the device order the first test checks.
        SwingUtilities.invokeAndWait(() -> devices().setSelectedIndex(3));
        click("Connect");
        assertEquals("Profile not supported yet! Please disconnect...", answer(0));
        disconnect("Keyboard");
    }

    @Test
    public void aboutExitAndClosingTheWindowWhichClosesTheConnectionFirst() throws Exception {
        click("About");
        assertTrue(((JEditorPane) answer(0)).getText().contains("v2.1.0"));

        List<Integer> exits = new ArrayList<>();
        // checkPermission allows everything, so only exits are affected; checkExit records the
        // status and throws, so System.exit returns into the program instead of ending the test
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit trapped by the test");
            }
        });
        try {
            connect("HRM", "Profile: Heart Rate");
            // Closing the window must first disconnect, which the board reports, and only then
            // exit once.
            SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            board.expect("disconnected from HRM");
            await("exit", () -> exits.size() == 1);
            click("Exit");
            await("exit", () -> exits.size() == 2);
        } finally {
            // Removing the manager in finally restores normal exits for the rest of the JVM, even
            // when a wait above fails.
            System.setSecurityManager(null);
        }
        // Both the window close and the Exit item must exit with status 0.
        assertEquals(List.of(0, 0), exits);
    }
}
