#!/usr/bin/env python3
"""Gradle-like resolution ("highest version wins", some groups aligned) over the POMs
of the given top-level modules; prints a flat, pinned <dependency> list (each with its
real type and all transitive deps excluded) to paste into pom.xml.
usage: aarlock.py [-s scope] g:a:v ...   (fetches missing POMs with mvn dependency:get)"""
import sys, os, re, subprocess, tempfile
TMP = tempfile.mkdtemp()   # mvn dependency:get must not run next to a pom.xml
M2 = os.path.expanduser("~/.m2/repository")
ALIGN = ("androidx.lifecycle", "androidx.navigation", "androidx.activity", "androidx.fragment", "androidx.savedstate",
         "androidx.room", "androidx.work", "androidx.emoji2", "androidx.core", "androidx.collection",
         "org.jetbrains.kotlin:kotlin-", "org.jetbrains.kotlinx:kotlinx-coroutines-", "org.jetbrains.kotlinx:kotlinx-serialization-")
def vkey(v): return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r"[.\-]", v)]
def path(g, a, v, ext): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
def pom(g, a, v):
    p = path(g, a, v, "pom")
    if not os.path.exists(p):
        subprocess.run(["mvn", "-q", "-B", "dependency:get", "-Dtransitive=false", f"-Dartifact={g}:{a}:{v}:pom"], stdout=subprocess.DEVNULL, cwd=TMP)
    if not os.path.exists(p): print(f"WARN no pom {g}:{a}:{v}", file=sys.stderr); return ""
    return open(p).read()
def deps(g, a, v):
    t = re.sub(r"<(dependencyManagement|build|profiles)>.*?</\1>", "", pom(g, a, v), flags=re.S)
    for d in re.findall(r"<dependency>(.*?)</dependency>", t, re.S):
        f = lambda k: (re.search(f"<{k}>\\s*(.*?)\\s*</{k}>", d) or [None, None])[1]
        if f("scope") in ("test", "provided", "system", "import") or f("optional") == "true" or not f("version") or "$" in f("version"): continue
        yield f("groupId"), f("artifactId"), f("version").strip("[]()").split(",")[0]
args = sys.argv[1:]; scope = None
if args[:1] == ["-s"]: scope, args = args[1], args[2:]
best, todo = {}, [tuple(x.split(":")[:3]) for x in args]
while todo:
    g, a, v = todo.pop()
    if (g, a) in best and vkey(best[(g, a)]) >= vkey(v): continue
    best[(g, a)] = v
    todo += list(deps(g, a, v))
def family(g, a):                           # "group" or "group:artifact-prefix" from ALIGN, else None
    return next((f for f in ALIGN if f == g or (":" in f and f"{g}:{a}".startswith(f))), None)
for (g, a), v in list(best.items()):       # align versions inside families that release together
    f = family(g, a)
    if f:
        top = max((w for (h, b), w in best.items() if family(h, b) == f), key=vkey)
        if top != v and pom(g, a, top): best[(g, a)] = top
DROP = {("org.jetbrains.kotlin", "kotlin-stdlib-common")}   # no jar since Kotlin 2 (merged into kotlin-stdlib)
for k in DROP: best.pop(k, None)
ex = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
for (g, a), v in sorted(best.items()):
    aar = os.path.exists(path(g, a, v, "aar")) or "<packaging>aar</packaging>" in pom(g, a, v)
    if not aar and not os.path.exists(path(g, a, v, "jar")):
        subprocess.run(["mvn", "-q", "-B", "dependency:get", "-Dtransitive=false", f"-Dartifact={g}:{a}:{v}:aar"], stdout=subprocess.DEVNULL, cwd=TMP)
        aar = os.path.exists(path(g, a, v, "aar"))
    print(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
          + ("<type>aar</type>" if aar else "") + (f"<scope>{scope}</scope>" if scope else "") + ex + "</dependency>")
