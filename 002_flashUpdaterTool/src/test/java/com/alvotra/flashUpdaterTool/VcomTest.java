/*
 * Opens a port to boards started with the vcom app or with none, and checks the versions shown,
 * the dialogs that come up and which update tools are enabled. Each test closes its port and stops
 * its board, so the next one starts with no port open.
 */
package com.alvotra.flashUpdaterTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;

import org.junit.Test;

/* Opening and closing a port to the VCOM updater board, or to no board */
public class VcomTest extends ProgramTest {

    static String versions() {
        JEditorPane versions = find(window, JEditorPane.class, null);
        // A hidden versions pane reads as empty, so the close check can see the versions cleared.
        return versions.isVisible() ? versions.getText() : "";
    }

    static boolean updateToolsEnabled() {
        // True only when both update buttons and both Tools menu items are enabled.
        return find(window, JButton.class, "Update FW >>>").isEnabled() && find(window, JButton.class, "Update IFR >>>").isEnabled()
                && find(window, JMenuItem.class, "Profile Central").isEnabled() && find(window, JMenuItem.class, "BlueNRG IFR").isEnabled();
    }

    @Test
    public void openShowsTheVersionsAndEnablesTheUpdateToolsUntilClosed() throws Exception {
        Board board = new Board("--app", "vcom", "--fw", "6.4");
        open(board);
        // With firmware 6.4 the program reports on opening that no update is needed.
        assertEquals("BlueNRG FW already updated!", answer(0));
        String versions = onEdt(VcomTest::versions);
        assertTrue(versions, versions.contains("Motherboard FW v1.2") && versions.contains("BlueNRG HW v3.1") && versions.contains("BlueNRG FW v6.4"));
        assertTrue(onEdt(VcomTest::updateToolsEnabled));

        click("Close");
        await("port closed", () -> find(window, JButton.class, "Open") != null && versions().isEmpty());
        assertFalse(onEdt(() -> find(window, JButton.class, "Update FW >>>").isEnabled() || find(window, JMenuItem.class, "BlueNRG IFR").isEnabled()));
        board.stop();
    }

    @Test
    public void subVersionIsShownAsALetterAndAnOlderFwIsNotWarnedAbout() throws Exception {
        Board board = new Board("--app", "vcom", "--fw", "7.1.1");
        open(board);
        // A third version number of 1 is shown as the letter a, so firmware 7.1.1 appears as
        // v7.1a.
        await("versions shown", () -> versions().contains("BlueNRG FW v7.1a"));
        // Every showing window is checked, since no dialog is expected for this firmware.
        for (Window w : Window.getWindows()) {
            assertFalse("no dialog", w instanceof JDialog && w.isShowing());
        }
        click("Close");
        await("port closed", () -> find(window, JButton.class, "Open") != null);
        board.stop();
    }

    @Test
    public void openWithNoBoardAnsweringSaysNoMotherboardAndCloses() throws Exception {
        Board board = new Board("--app", "none");
        open(board);
        // Once the board logs the request it got no answer to, the program must report no
        // motherboard and close the port by itself, leaving Open enabled.
        board.expect("no answer to ff 01 00 00");
        assertTrue(answer(0).toString().startsWith("No motherboard detected"));
        await("port closed", () -> find(window, JButton.class, "Open") != null && find(window, JButton.class, "Open").isEnabled());
        board.stop();
    }
}
