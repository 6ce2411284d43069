#!/usr/bin/env python3
"""Writes res/values/ids.xml and res/values/public.xml from what res/ defines, pinning each
resource to its id in R.java. Run from the project root after adding resources."""
import glob, os, re

R = 'src/main/java/com/pribenix/iriveron/R.java'
ids, kind = {}, None
for line in open(R):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'public static final int (\w+) = (0x7f\w+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

defined, used_ids = set(), set()
for path in glob.glob('res/*/*'):
    folder, name = path.split(os.sep)[-2:]
    kind = folder.split('-')[0]
    if name in ('public.xml', 'ids.xml'):
        continue
    if kind != 'values':
        defined.add((kind, name.split('.')[0]))
    text = open(path, errors='ignore').read() if name.endswith('.xml') else ''
    used_ids.update(re.findall(r'@\+?id/(\w+)', text))
    if kind == 'values':
        for tag, n in re.findall(r'<(string|color|dimen|style|attr|string-array|integer-array|array|drawable)\s+name="([\w.]+)"', text):
            t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
            defined.add((t, n.replace('.', '_')))
            if t == 'style':
                defined.add(('style_name', n))
used_ids = {i for i in used_ids if ('id', i) in ids}
with open('res/values/ids.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(used_ids):
        f.write('    <item type="id" name="%s"/>\n' % i)
    f.write('</resources>\n')
    defined.update(('id', i) for i in used_ids)
styles = {n.replace('.', '_'): n for k, n in defined if k == 'style_name'}
with open('res/values/public.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(defined):
        if (kind, name) in ids:
            f.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, styles.get(name, name) if kind == 'style' else name, ids[(kind, name)]))
    f.write('</resources>\n')
