"""Byte writers shared by the data generators: Java DataOutputStream primitives, PNG and .dat images."""
import os
import struct
import zlib

RESOURCES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")


def u8(v):
    return struct.pack(">B", v & 0xFF)


def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def u16(v):
    return struct.pack(">H", v)


def s32(v):
    return struct.pack(">i", v)


def utf(text):
    """DataOutputStream.writeUTF: u16 length, then modified UTF-8."""
    data = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            data += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return u16(len(data)) + bytes(data)


def png(width, height, pixel):
    """A truecolour PNG with alpha; pixel(x, y) returns (r, g, b, a)."""
    rows = bytearray()
    for y in range(height):
        rows.append(0)
        for x in range(width):
            rows += bytes(pixel(x, y))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(rows), 9)) + chunk(b"IEND", b""))


def plain_png(width, height, rgb):
    return png(width, height, lambda x, y: (rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255))


def dat(png_bytes):
    """The game's .dat image: s32 length, then the PNG without its 8-byte signature."""
    return s32(len(png_bytes) - 8) + png_bytes[8:]


def write(path, data):
    """Writes a resource given by its absolute JAR path (e.g. "/img/34.dat")."""
    full = os.path.join(RESOURCES, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)
