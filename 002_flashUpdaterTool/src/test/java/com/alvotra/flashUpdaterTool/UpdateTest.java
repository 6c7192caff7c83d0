/*
 * Runs firmware and IFR updates against boards started with the vcom app and a given firmware
 * version, then reads the board's flash file to check what was written. Image and IFR data are
 * text files of one hexadecimal word per line, read by words and written by write. flash turns
 * flash addresses into offsets in the file, and ifrSector copies out the whole IFR sector. Each
 * test opens a board, answers the dialogs in the order they come up, and closes the port and stops
 * the board at the end.
 */
package com.alvotra.flashUpdaterTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JProgressBar;

import org.junit.Test;

/* Firmware and IFR updates on the VCOM updater board, checked in the flash it ends with */
public class UpdateTest extends ProgramTest {

    /**
     * Flash address of the first byte of the board's flash file; flash and ifrSector subtract it
     * to get file offsets, so IFR lies 0x10000 bytes into the file.
     */
    static final int FLASH = 0x10010000;
    static final int IFR = 0x10020000;
    /**
     * Bytes at the start of the 2048-byte IFR sector that an IFR update must leave as they were:
     * 29 * 64 = 1856 bytes, the size of 464 words.
     */
    static final int KEPT = 29 * 64;

    /* The words of an image or IFR file, a line each */
    static List<Integer> words(InputStream file) throws Exception {
        List<Integer> words = new ArrayList<>();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(file))) {
            for (String line; (line = lines.readLine()) != null; ) {
                // parseUnsignedInt accepts words of 80000000 and above, which parseInt would
                // reject, and stores them as negative ints.
                words.add(Integer.parseUnsignedInt(line, 16));
            }
        }
        return words;
    }

    static File write(List<Integer> words, String suffix) throws Exception {
        File file = File.createTempFile("chosen", suffix);
        file.deleteOnExit();
        StringBuilder lines = new StringBuilder();
        for (int word : words) {
            // Eight upper-case hex digits per line with the platform line end, which words reads
            // back unchanged.
            lines.append(String.format("%08X%n", word));
        }
        Files.writeString(file.toPath(), lines);
        return file;
    }

    static List<Integer> numbered(int first, int count) {
        List<Integer> words = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            words.add(first + i);
        }
        return words;
    }

    /* The flash words from an address on, as the chip holds them */
    static List<Integer> flash(Board board, int address, int count) throws Exception {
        ByteBuffer flash = ByteBuffer.wrap(Files.readAllBytes(board.flash.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        List<Integer> words = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Words are read little-endian; for example, flash(board, IFR + KEPT, 48) starts at
            // file byte 0x10000 + 1856.
            words.add(flash.getInt(address - FLASH + 4 * i));
        }
        return words;
    }

    static byte[] ifrSector(Board board) throws Exception {
        byte[] flash = Files.readAllBytes(board.flash.toPath());
        // The 2048 bytes of the IFR sector, compared byte by byte before and after an update.
        return Arrays.copyOfRange(flash, IFR - FLASH, IFR - FLASH + 2048);
    }

    static Board openBoard(String fw) throws Exception {
        Board board = new Board("--app", "vcom", "--fw", fw);
        open(board);
        // The board's version line must come out before the update buttons are awaited.
        board.expect("BlueNRG HW");
        await("update tools enabled", () -> find(window, JButton.class, "Update FW >>>").isEnabled());
        return board;
    }

    static void close(Board board) throws Exception {
        click("Close");
        await("port closed", () -> find(window, JButton.class, "Open") != null);
        board.stop();
    }

    @Test
    public void updateFwProgramsTheBundledImageAndReadsTheVersionsAgain() throws Exception {
        Board board = openBoard("7.2");
        click("Update FW >>>");
        // The three dialogs come in this order: confirm, warn, then report the end of the job.
        assertEquals("FW will be updated. Continue?", answer(0));
        assertEquals("Please, don't unplug the motherboard while updating!", answer(0));
        assertEquals("Job completed", answer(0));
        JProgressBar progress = find(window, JProgressBar.class, null);
        assertEquals(1090, progress.getMaximum());
        assertTrue(progress.getValue() > 0);
        board.expect("update job finished");
        board.expect("BlueNRG HW v3.1 FW v7.2");
        await("versions shown again", () -> find(window, JEditorPane.class, null).getText().contains("BlueNRG FW v7.2"));

        List<Integer> image = words(FlashUpdater.class.getResourceAsStream("/bluenrg_7_3_Mode_2-32MHz-XO32K_4M.img"));
        assertEquals(image, flash(board, FLASH, image.size()));
        // The word right after the image must read as all bits set.
        assertEquals(List.of(-1), flash(board, FLASH + 4 * image.size(), 1));
        close(board);
    }

    @Test
    public void updateIfrKeepsTheChipsFirstChunksAndProgramsTheFilesLast() throws Exception {
        Board board = openBoard("7.2");
        byte[] before = ifrSector(board);
        click("Update IFR >>>");
        assertEquals("Job completed", answer(0));
        assertArrayEquals(Arrays.copyOf(before, KEPT), Arrays.copyOf(ifrSector(board), KEPT));
        List<Integer> ifr = words(FlashUpdater.class.getResourceAsStream("/ifr_7_1_a_Mode_2-32MHz-XO32K_4M-Nucleo.dat"));
        // Words 464 to 511 of the IFR file land 1856 bytes into the sector: 464 * 4 = 1856 = KEPT,
        // and 48 words fill the 192 bytes up to 2048.
        assertEquals(ifr.subList(464, 512), flash(board, IFR + KEPT, 48));
        close(board);
    }

    @Test
    public void toolsMenuUpdatesFromTheChosenImageAndIfrData() throws Exception {
        Board board = openBoard("7.2");
        // 48 distinct consecutive words, so any word written out of place shows up in the
        // comparison.
        List<Integer> image = numbered(0xC0DE0000, 48);
        click("Profile Central");
        choose(write(image, ".img"));
        assertEquals("Job completed", answer(0));
        assertEquals(image, flash(board, FLASH, 48));

        // The tools must be enabled again after the first job before the IFR item is clicked.
        await("update tools enabled", () -> find(window, JButton.class, "Update FW >>>").isEnabled());
        byte[] before = ifrSector(board);
        List<Integer> ifr = numbered(0xDA7A0000, 512);
        click("BlueNRG IFR");
        choose(write(ifr, ".dat"));
        assertEquals("Job completed", answer(0));
        assertArrayEquals(Arrays.copyOf(before, KEPT), Arrays.copyOf(ifrSector(board), KEPT));
        assertEquals(ifr.subList(464, 512), flash(board, IFR + KEPT, 48));
        close(board);
    }

    @Test
    public void fwUpdateIsRefusedWhenNotNeededOrTooOldOrDeclined() throws Exception {
        // With firmware 6.4 or 7.3, opening the port already reports that no update is needed, and
        // the button then says so again.
        for (String fw : List.of("6.4", "7.3")) {
            Board board = openBoard(fw);
            assertEquals("BlueNRG FW already updated!", answer(0));
            click("Update FW >>>");
            assertEquals("FW already updated!", answer(0));
            close(board);
        }
        Board old = openBoard("6.3");
        click("Update FW >>>");
        assertEquals("This BlueNRG HW version is too old and is not supported!", answer(0));
        close(old);

        Board board = openBoard("7.2");
        click("Update FW >>>");
        // Option 1 declines the update; the board's output must then not mention a restart.
        assertEquals("FW will be updated. Continue?", answer(1));
        close(board);
        assertFalse(board.lines.toString(), board.lines.toString().contains("restarts"));
    }
}
