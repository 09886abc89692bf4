#!/usr/bin/env python3
"""Build fwext.apk: a stand-in 'android' package with the public framework resources that
API 30+ added (names and ids read from android-all's android.R$* classes), so that Debian's
aapt1 (which only knows API 29's framework-res.apk) can link AARs that use them.
Pass it to aapt BEFORE framework-res.apk:  -I fwext.apk -I framework-res.apk
usage: fwext.py <android-all.jar> <out dir>"""
import os, re, subprocess, sys, zipfile
jar, out = sys.argv[1], sys.argv[2]
FW = "/usr/share/android-framework-res/framework-res.apk"
TYPES = ["attr", "color", "dimen", "style", "id", "string", "integer", "bool", "drawable"]
KW = {"public", "private", "protected", "class", "interface", "default", "static", "final", "native",
      "abstract", "enum", "const", "goto", "new", "return", "package", "import"}
os.makedirs(f"{out}/cls/android", exist_ok=True); os.makedirs(f"{out}/ext/res/values", exist_ok=True)
with zipfile.ZipFile(jar) as z:
    for t in TYPES:
        n = f"android/R${t}.class"
        if n in z.namelist(): open(f"{out}/cls/{n}", "wb").write(z.read(n))
have = set(re.findall(r"spec resource 0x01[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+):",
                      subprocess.run(["aapt", "dump", "resources", FW], capture_output=True, text=True).stdout))
have = {(t, n.replace(".", "_")) for t, n in have}
classes = [f"{out}/cls/android/R${t}.class" for t in TYPES if os.path.exists(f"{out}/cls/android/R${t}.class")]
dump = subprocess.run(["javap", "-constants"] + classes, capture_output=True, text=True).stdout
VAL = {"attr": '<attr name="{n}" format="reference|string|color|dimension|boolean|integer|float|fraction"/>',
       "color": '<color name="{n}">#00000000</color>', "dimen": '<dimen name="{n}">0dp</dimen>',
       "style": '<style name="{n}"/>', "id": '<item type="id" name="{n}"/>', "string": '<string name="{n}">x</string>',
       "integer": '<integer name="{n}">0</integer>', "bool": '<bool name="{n}">false</bool>',
       "drawable": '<drawable name="{n}">#00000000</drawable>'}
lines, t = [], None
for line in dump.splitlines():
    m = re.match(r"public final class android\.R\$(\w+)", line)
    if m: t = m.group(1); continue
    m = re.search(r"static final int (\w+) = (-?\d+);", line)
    if not m or (t, m.group(1)) in have or m.group(1) in KW: continue
    n = m.group(1).replace("_", ".") if t == "style" else m.group(1)
    lines += [f'  <public type="{t}" name="{n}" id="0x{int(m.group(2)) & 0xffffffff:08x}"/>', "  " + VAL[t].format(n=n)]
open(f"{out}/ext/res/values/values.xml", "w").write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")
open(f"{out}/ext/AndroidManifest.xml", "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
subprocess.run(["aapt", "package", "-f", "-x", "-M", f"{out}/ext/AndroidManifest.xml", "-S", f"{out}/ext/res", "-F", f"{out}/fwext.apk"], check=True)
print(f"fwext.apk: {len(lines) // 2} resources")
