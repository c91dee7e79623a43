#!/usr/bin/env python3
"""Build step for the Android resources (run by Maven in generate-sources; usage: resources.py TARGET_DIR).

1. Writes src/main/res/values/public.xml, pinning each resource that src/main/res defines to its
   number in the committed R.java, and values/ids.xml, declaring each pinned id.
2. Compiles the resources with Debian's aapt against framework-res.apk, beside the unpacked AARs'
   resources, into TARGET/aftersalesv2.ap_ and the library R classes (the app keeps its own R.java).
3. Puts each AAR's classes on the class path and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1])
res = os.path.join(root, "src/main/res")
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
r_java = os.path.join(root, "src/main/java/uk/co/wellelor/aftersalesv2/R.java")

# R.java: type -> name -> number
numbers, kind = {}, None
for line in open(r_java):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
    if m and kind != "styleable":
        numbers.setdefault(kind, {})[m.group(1)] = int(m.group(2))

# what src/main/res defines
defined = {}
# attrs are left out: Debian's aapt puts attr first (0x7f01), so they can't keep R.java's 0x7f03 numbers
value_tags = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "string-array": "array", "array": "array", "integer-array": "array"}
for path in glob.glob(os.path.join(res, "*/*")):
    folder, name = os.path.basename(os.path.dirname(path)), os.path.basename(path)
    kind = folder.split("-")[0]
    if kind == "values":
        if name in ("public.xml", "ids.xml"):
            continue
        text = open(path, encoding="utf-8").read()
        for tag, name_ in re.findall(r"<([\w-]+)\s+name=\"([^\"]+)\"", text):
            if tag in value_tags:
                defined.setdefault(value_tags[tag], set()).add(name_)
        for name_ in re.findall(r"<item\s+type=\"id\"\s+name=\"([^\"]+)\"", text):
            defined.setdefault("id", set()).add(name_)
    else:
        defined.setdefault(kind, set()).add(name.split(".")[0])
        if kind in ("layout", "menu"):
            text = open(path, encoding="utf-8").read()
            for name_ in re.findall(r"@\+id/(\w+)", text):
                defined.setdefault("id", set()).add(name_)

ids = sorted(n for n in defined.get("id", ()) if n in numbers.get("id", {}))
with open(os.path.join(res, "values/ids.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/resources.py: each pinned id. -->\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    out.write("</resources>\n")
with open(os.path.join(res, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/resources.py: each resource the app defines, at its number in R.java. -->\n<resources>\n')
    for kind in sorted(defined):
        for name_ in sorted(defined[kind]):
            if name_ in numbers.get(kind, {}):
                out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name_, numbers[kind][name_]))
    out.write("</resources>\n")

# the AARs, copied by maven-dependency-plugin, each unpacked into a folder of its own
libs, packages = [], []
classes = os.path.join(target, "classes")
for archive in sorted(glob.glob(os.path.join(target, "aars/*.aar"))):
    aar = archive[:-len(".aar")]
    if not os.path.isdir(aar):
        zipfile.ZipFile(archive).extractall(aar)
    for jar in [os.path.join(aar, "classes.jar")] + glob.glob(os.path.join(aar, "libs/*.jar")):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(classes)
    if os.path.isdir(os.path.join(aar, "res")):
        # aapt 1 refuses <id name="x"/>
        for values in glob.glob(os.path.join(aar, "res/values*/*.xml")):
            text = open(values, encoding="utf-8").read()
            fixed = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            if fixed != text:
                open(values, "w", encoding="utf-8").write(fixed)
        libs += ["-S", os.path.join(aar, "res")]
    r_txt = os.path.join(aar, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        packages.append(re.search(r'package="([^"]+)"', open(os.path.join(aar, "AndroidManifest.xml")).read()).group(1))

generated = os.path.join(target, "generated-sources/r")
os.makedirs(generated, exist_ok=True)
apk = os.path.join(target, "aftersalesv2.ap_")
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", res] + libs +
               ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", generated,
                "--extra-packages", ":".join(packages), "-F", apk], check=True)
os.remove(os.path.join(generated, "uk/co/wellelor/aftersalesv2/R.java"))

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=uk.co.wellelor.aftersalesv2\n"
              % (manifest, apk))
