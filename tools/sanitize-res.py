#!/usr/bin/env python3
"""Rewrite AAR res/ dirs (made for aapt2) in place so that aapt1 accepts them.
usage: sanitize-res.py resdir..."""
import sys, os, re
def dedupe_styleable(m):
    # android: attrs inside a styleable must not carry a format; drop repeated attrs
    t = re.sub(r'<attr ([^>]*?)\s*format="[^"]*"([^>]*?)/>',
               lambda a: a.group(0) if 'name="android:' not in a.group(0) else f'<attr {a.group(1)}{a.group(2)}/>', m.group(0))
    seen = set()
    def one(a):
        if a.group(1) in seen: return ""
        seen.add(a.group(1)); return a.group(0)
    return re.sub(r'<attr [^>]*?name="([^"]+)"(?:[^>]*/>|[^>]*>.*?</attr>)\s*', one, t, flags=re.S)
for root in sys.argv[1:]:
    files = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith(".xml")]
    text = {p: open(p, encoding="utf-8").read() for p in files}
    macros = dict(m for t in text.values() for m in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', t, re.S))
    for p, t in text.items():
        o = t
        t = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", t, flags=re.S)             # aapt2 macros: inline them
        for _ in range(5): t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)].strip(), t)
        if os.path.basename(os.path.dirname(p)).startswith("values"):
            t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)      # aapt1 knows no <id>
            t = re.sub(r'<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
            t = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe_styleable, t, flags=re.S)
        else:
            t = re.sub(r'"@id/', '"@+id/', t)                       # aapt1 does not create ids on first reference
        if t != o: open(p, "w", encoding="utf-8").write(t)
