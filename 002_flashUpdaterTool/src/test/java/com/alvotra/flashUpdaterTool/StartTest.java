package com.alvotra.flashUpdaterTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Test;

public class StartTest extends ProgramTest {

    static List<Object> portList() throws Exception {
        return onEdt(() -> {
            JComboBox<?> ports = find(window, JComboBox.class, null);
            List<Object> names = new ArrayList<>();
            for (int i = 0; i < ports.getItemCount(); i++) {
                names.add(ports.getItemAt(i));
            }
            return names;
        });
    }

    @Test
    public void mainOpensTheWindowWithThePortsListed() throws Exception {
        assertEquals("BlueNRG FW Updater v2.1.0", window.getTitle());
        assertNotNull(window.getIconImage());
        JMenuBar menus = window.getJMenuBar();
        assertEquals(List.of("File", "Tools", "Help"), List.of(menus.getMenu(0).getText(), menus.getMenu(1).getText(), menus.getMenu(2).getText()));
        assertNotNull(find(window, JMenu.class, "Tools"));
        assertNotNull(find(window, javax.swing.JButton.class, "Open"));
        assertNotNull(find(window, javax.swing.JButton.class, "Update FW >>>"));
        assertArrayEquals(new JsscPortManager(null, null).portList(), portList().toArray());
    }
}
