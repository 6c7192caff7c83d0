#!/usr/bin/env python3
"""Stand-in for the STM32 Nucleo board carrying a BlueNRG chip: not the real board.

It serves one of the board's applications on a pseudo-terminal, the way the
tool sees them over USB:
  vcom     the VCOM updater: motherboard and BlueNRG versions, and the BlueNRG
           updater commands, working on a flash image held in a file
  central  Profile Central: discovery of, connection to and control of a few
           simulated peripherals
  none     nothing answers, as on a port with no board

It prints the port name, then a line for each request it serves, until stopped.
  python3 stubs/nucleo_board.py --app vcom --fw 7.2 --link /dev/ttyACM9
"""
import argparse
import os
import pty
import signal
import sys
import tty
import zlib

FLASH_BASE = 0x10010000
SECTOR = 2048
SECTORS = 33  # the main area, the IFR sector being its last one
IFR_PATTERN = bytes((i + i // 256) & 0xFF for i in range(SECTOR))

# name, address type, address, service UUID (as in BleDefinedUUIDs), notification, answers to control points
PERIPHERALS = [
    ("HRM", 0, "0280E1000001", "180D", "Heart Rate: 72 bpm", {}),
    ("FindMe", 0, "0280E1000002", "1802", "Find Me Target: ready",
     {0: "No Alert", 1: "Mild Alert", 2: "High Alert"}),
    ("AlertNotif", 1, "C0FFEE000003", "1811", "Alert Notification: 1 unread alert",
     {0: "new alerts enabled", 2: "new alerts disabled", 4: "new alert: missed call"}),
    ("Keyboard", 1, "C0FFEE000004", "1816", "HID: key pressed", {}),
]


def log(*words):
    print(*words, flush=True)


def vendor(code, payload=None):
    """Board packet: FF x L, then L+1 bytes d0 code d2 ..., then d2 payload bytes."""
    if payload is None:
        return bytes([0xFF, code, 1, 0, code])
    return bytes([0xFF, code, 2, 0, code, len(payload)]) + payload


def complete(opcode, status=0, params=b""):
    """BlueNRG command complete event: 04 0E L 01 opLo opHi status params."""
    body = bytes([1, opcode & 0xFF, opcode >> 8, status]) + params
    return bytes([0x04, 0x0E, len(body)]) + body


def version(text):
    return [int(n) for n in text.split(".")] + [0]


class Silent:
    """No board: every request goes unanswered."""

    def __init__(self, args):
        pass

    def vendor_request(self, code, params):
        return None

    def hci_request(self, opcode, params):
        return None


class Vcom(Silent):
    """The VCOM updater, and the BlueNRG behind it."""

    def __init__(self, args):
        self.mb, self.hw, self.fw = version(args.mb), version(args.hw), version(args.fw)
        size = SECTORS * SECTOR
        if not os.path.exists(args.flash) or os.path.getsize(args.flash) != size:
            with open(args.flash, "wb") as f:
                f.write(b"\xff" * (size - SECTOR) + IFR_PATTERN)
        self.file = open(args.flash, "r+b")
        self.flash = bytearray(self.file.read())

    def vendor_request(self, code, params):
        if code == 0x01:
            log("motherboard version v%d.%d" % tuple(self.mb[:2]))
            return bytes([0xFF, 1, 4, 0, 1, 0, self.mb[0], self.mb[1]])
        if code == 0x05:
            log("BlueNRG restarts into its updater")
            return vendor(5) + bytes([0x04, 0xFF, 0x03, 0x01, 0x00, 0x02])
        if code == 0x04:
            log("update job finished")
            return vendor(4)
        return None

    def store(self, offset, data):
        self.flash[offset:offset + len(data)] = data
        self.file.seek(offset)
        self.file.write(data)
        self.file.flush()

    def hci_request(self, opcode, params):
        if opcode == 0x1001:
            log("BlueNRG HW v%d.%d FW v%d.%d.%d" % tuple(self.hw[:2] + self.fw[:3]))
            return complete(opcode, 0, bytes([6, self.fw[0], self.hw[0] << 4 | self.hw[1], 6,
                                              0x30, 0x00, self.fw[1] << 4 | self.fw[2], 0]))
        if opcode in (0xFC22, 0xFC24, 0xFC25):
            log({0xFC22: "updater version", 0xFC24: "blue flag erased", 0xFC25: "blue flag set"}[opcode])
            return complete(opcode, 0, b"\x03" if opcode == 0xFC22 else b"")
        if opcode not in (0xFC26, 0xFC27, 0xFC28, 0xFC29):
            return None
        offset = int.from_bytes(params[0:4], "little") - FLASH_BASE
        address = "0x%08X" % (FLASH_BASE + offset)
        if opcode == 0xFC26:
            log("erase", address)
            self.store(offset, b"\xff" * SECTOR)
            return complete(opcode)
        if opcode == 0xFC27:
            log("program", address)
            old = self.flash[offset:offset + 64]
            self.store(offset, bytes(a & b for a, b in zip(old, params[6:70])))
            return complete(opcode)
        if opcode == 0xFC28:
            log("read", address)
            return complete(opcode, 0, bytes(self.flash[offset:offset + 64]))
        crc = zlib.crc32(self.flash[offset:offset + SECTOR * params[4]])
        log("crc", address, "%08X" % crc)
        return complete(opcode, 0, crc.to_bytes(4, "little"))


class Central(Silent):
    """Profile Central, and the peripherals around the board."""

    def __init__(self, args):
        self.connected = None

    def discovery(self):
        log("discovery")
        found = [PERIPHERALS[0]] + PERIPHERALS
        return b"".join(vendor(8, name.encode() + bytes([ord("|"), kind, ord("|")]) + bytes.fromhex(address))
                        for name, kind, address, _, _, _ in found) + vendor(12, b"\x00")

    def vendor_request(self, code, params):
        if code in (0x01, 0x0D):
            self.connected = None
            ready = vendor(6, b"BlueNRG Profile Central v1.0") if code == 0x01 else b""
            return ready + self.discovery()
        if code == 0x09:
            for peripheral in PERIPHERALS:
                if params == bytes([peripheral[1]]) + bytes.fromhex(peripheral[2]):
                    self.connected = peripheral
                    log("connected to", peripheral[0])
                    note = vendor(7, (peripheral[4] + "\n").encode())
                    return vendor(10, b"\x00") + vendor(17, bytes.fromhex(peripheral[3])) + note + note
            log("no peripheral at", params.hex())
            return vendor(10, b"\x02")
        if code == 0x0B:
            log("disconnected from", self.connected[0] if self.connected else "nothing")
            self.connected = None
            return vendor(11, b"\x00")
        if code == 0x12:
            if self.connected is None:
                text = "not connected"
            else:
                text = "%s: %s" % (self.connected[0], self.connected[5].get(params[0], "command %d ignored" % params[0]))
            log(text)
            return vendor(7, (text + "\n").encode())
        return None


def serve(master, app):
    pending = bytearray()
    while True:
        pending += os.read(master, 4096)
        while len(pending) >= 4:
            if pending[0] not in (0xFF, 0x01):
                del pending[0]
                continue
            size = 4 + pending[3]
            if len(pending) < size:
                break
            request, params = bytes(pending[:4]), bytes(pending[4:size])
            del pending[:size]
            if request[0] == 0xFF:
                answer = app.vendor_request(request[1], params)
            else:
                answer = app.hci_request(request[1] | request[2] << 8, params)
            if answer is None:
                log("no answer to", (request + params).hex(" "))
                continue
            while answer:
                answer = answer[os.write(master, answer):]


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Nucleo board with a BlueNRG chip")
    parser.add_argument("--app", choices=["vcom", "central", "none"], default="vcom")
    parser.add_argument("--link", help="a /dev/ttyACM<N> name for the port, removed on exit")
    parser.add_argument("--mb", default="1.2", help="motherboard FW version")
    parser.add_argument("--hw", default="3.1", help="BlueNRG HW version")
    parser.add_argument("--fw", default="7.2", help="BlueNRG FW version, major.minor[.sub-version]")
    parser.add_argument("--flash", default="bluenrg_flash.bin", help="file holding the BlueNRG flash")
    args = parser.parse_args()

    app = {"vcom": Vcom, "central": Central, "none": Silent}[args.app](args)
    master, slave = pty.openpty()  # the slave stays open here, so the port survives the tool closing it
    tty.setraw(slave)
    port = os.ttyname(slave)
    if args.link:
        if os.path.islink(args.link):
            os.unlink(args.link)
        os.symlink(port, args.link)
        port = args.link
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    log(port)
    try:
        serve(master, app)
    except KeyboardInterrupt:
        pass
    finally:
        if args.link:
            os.unlink(args.link)


if __name__ == "__main__":
    main()
