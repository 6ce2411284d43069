#!/usr/bin/env python3
"""Writes plain placeholder art: one solid shape per PNG, its colour taken from its name so that
different things differ. Usage: placeholder_png.py res/drawable/NAME.png [WIDTH HEIGHT [RRGGBB]]"""
import hashlib, struct, sys, zlib

def png(path, w=48, h=48, rgb=None):
    if rgb is None:
        d = hashlib.md5(path.encode()).digest()
        rgb = (64 + d[0] % 160, 64 + d[1] % 160, 64 + d[2] % 160)
    rows = b''
    for y in range(h):
        row = b'\x00'
        for x in range(w):
            # a rounded block: corners left clear
            inside = min(x, w - 1 - x) + min(y, h - 1 - y) >= min(w, h) // 8
            row += bytes(rgb) + (b'\xff' if inside else b'\x00')
        rows += row
    chunk = lambda t, data: struct.pack('>I', len(data)) + t + data + struct.pack('>I', zlib.crc32(t + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

if __name__ == '__main__':
    a = sys.argv[1:]
    png(a[0], *(int(v) for v in a[1:3]), *([bytes.fromhex(a[3])] if len(a) > 3 else []))
