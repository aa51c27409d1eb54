#!/usr/bin/env python3
"""Resource step of the Maven build (phase generate-sources).

usage: resources.py <basedir> <target> <android-all jar>

1. Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes into
   target/classes (test-only ones into target/test-classes), their res/ for aapt.
2. Rewrites the library resources that Debian's aapt (Android 10) can't read as written for aapt2.
3. Builds a small extra "android" package with the public attrs and colours that android-all's
   android.R has and framework-res.apk (API 29) lacks (android:lStar, @android:color/system_*).
4. Pins the app's ids: public.xml from the checked-in R.java for the entries src/main/res defines.
5. aapt package -> target/resources.ap_ and one R per library package in
   target/generated-sources/r; fails if aapt gave an app resource another id than R.java;
   the generated mail.shipbox.app.R is discarded (the checked-in one stays).
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "mail.shipbox.app"

base, target, android_all = sys.argv[1:4]
work = os.path.join(target, "res-work")
main_res = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
r_java = os.path.join(base, "src/main/java/mail/shipbox/app/R.java")
gen = os.path.join(target, "generated-sources/r")


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def run(cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("resources.py: %s failed:\n%s%s" % (cmd[0], result.stdout, result.stderr))
    return result.stdout


# 1. AARs (once per clean build: the stamp lives in target/)
libraries = []  # (package, res dir)
stamp = os.path.join(work, "unpacked")
main_aars = sorted(os.listdir(os.path.join(target, "aar/main")))
test_aars = sorted(set(os.listdir(os.path.join(target, "aar/test"))) - set(main_aars))
for name, into in [(a, "classes") for a in main_aars] + [(a, "test-classes") for a in test_aars]:
    aar = zipfile.ZipFile(os.path.join(target, "aar", "main" if into == "classes" else "test", name))
    entries = aar.namelist()
    res = os.path.join(work, "lib", name[:-4], "res")
    if into == "classes" and any(e.startswith("res/") and not e.endswith("/") for e in entries):
        package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
        libraries.append((package, res))
    if os.path.exists(stamp):
        continue
    for entry in entries:
        if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
            zipfile.ZipFile(io.BytesIO(aar.read(entry))).extractall(os.path.join(target, into))
        elif entry.startswith("res/") and into == "classes":
            aar.extract(entry, os.path.dirname(res))

# 2. Rewrites for aapt 1
if not os.path.exists(stamp):
    macros = {}
    for _, res in libraries:
        for folder in os.listdir(res):
            if folder.startswith("values"):
                for file in os.listdir(os.path.join(res, folder)):
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                             read(os.path.join(res, folder, file))))

    def inline_macro(match):
        value = macros[match.group(1)]
        return re.sub(r"@macro/(\w+)", inline_macro, value)

    for _, res in libraries:
        for folder in os.listdir(res):
            for file in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, file)
                if not file.endswith(".xml"):
                    continue
                text = read(path)
                text = re.sub(r"@macro/(\w+)", inline_macro, text)
                if folder.startswith("values"):
                    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                    text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
                    text = re.sub(r"<id (name=\"[^\"]+\")>\s*</id>", r'<item type="id" \1/>', text)
                    text = re.sub(r'<dimen (name="[^"]+")>([^<]*%)</dimen>',
                                  r'<item type="dimen" format="fraction" \1>\2</item>', text)
                    text = re.sub(r'<attr ([^>]*)>',
                                  lambda m: "<attr %s>" % re.sub(r'\s*format="[^"]*"', "", m.group(1))
                                  if 'name="android:' in m.group(1) else m.group(0), text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                write(path, text)

# 3. Extra "android" package: the public attrs and colours newer than framework-res.apk
extra_apk = os.path.join(work, "android-extra.apk")
if not os.path.exists(stamp):
    known = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/[\w.]+)",
                           run(["aapt", "dump", "resources", FRAMEWORK])))
    values, public = [], []
    for kind in ("attr", "color"):
        fields = re.findall(r"public static final int (\w+) = (-?\d+);",
                            run(["javap", "-constants", "-cp", android_all, "android.R$" + kind]))
        for field, number in fields:
            if kind + "/" + field in known:
                continue
            if kind == "attr":
                values.append('<attr name="%s" format="reference|string|integer|boolean|color|float'
                              '|dimension|fraction"/>' % field)
            else:
                values.append('<color name="%s">#00000000</color>' % field)
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, field, int(number)))
    write(os.path.join(work, "android-extra/res/values/values.xml"),
          "<resources>\n%s\n%s\n</resources>\n" % ("\n".join(values), "\n".join(public)))
    write(os.path.join(work, "android-extra/AndroidManifest.xml"),
          '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(work, "android-extra/AndroidManifest.xml"),
         "-S", os.path.join(work, "android-extra/res"), "-F", extra_apk])
    write(stamp, "")

# 4. public.xml: the checked-in ids of what src/main/res defines
checked_in = {}  # (type, field name) -> id
kind = None
for line in read(r_java).splitlines():
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m and kind:
        checked_in[(kind, m.group(1))] = int(m.group(2), 16)

defined = {}  # (type, field name) -> res name (aapt turns "." into "_")
for folder in os.listdir(main_res) if os.path.isdir(main_res) else []:
    for file in os.listdir(os.path.join(main_res, folder)):
        text = read(os.path.join(main_res, folder, file)) if file.endswith(".xml") else ""
        if folder.startswith("values"):
            for tag, attrs in re.findall(r"<([\w-]+)\s([^>]*?name=\"[^\"]+\"[^>]*)>", text):
                name = re.search(r'\bname="([^"]+)"', attrs).group(1)
                typed = re.search(r'\btype="([^"]+)"', attrs)
                kind = typed.group(1) if tag == "item" and typed else tag.replace("string-array", "array") \
                    .replace("integer-array", "array")
                defined[(kind, name.replace(".", "_"))] = name
        else:
            name = file.split(".")[0]
            defined[(folder.split("-")[0], name)] = name
        defined.update((("id", name), name) for name in re.findall(r'"@\+id/(\w+)"', text))

pinned = sorted(key for key in defined if key in checked_in)
public_xml = ["<resources>"]
public_xml += ['    <item type="id" name="%s"/>' % n for (k, n) in pinned if k == "id"]
public_xml += ['    <public type="%s" name="%s" id="0x%08x"/>' % (k, defined[(k, n)], checked_in[(k, n)])
               for (k, n) in pinned]
write(os.path.join(work, "pinned/values/public.xml"), "\n".join(public_xml + ["</resources>", ""]))

# 5. aapt
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(work, "pinned")]
if os.path.isdir(main_res):
    command += ["-S", main_res]
for _, res in libraries:
    command += ["-S", res]
packages = sorted({package for package, _ in libraries})
if packages:
    command += ["--extra-packages", ":".join(packages)]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    command += ["-A", assets]
command += ["-I", extra_apk, "-I", FRAMEWORK, "-F", os.path.join(target, "resources.ap_"), "-J", gen]
run(command)

generated = os.path.join(gen, "mail/shipbox/app/R.java")
differ = []
kind = None
for line in read(generated).splitlines():
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+)=(0x[0-9a-fA-F]+);", line)
    if m and kind:
        key = (kind, m.group(1))
        if key in checked_in and key in defined and checked_in[key] != int(m.group(2), 16):
            differ.append("%s/%s: R.java 0x%08x, aapt %s" % (kind, key[1], checked_in[key], m.group(2)))
if differ:
    sys.exit("resources.py: aapt ids differ from R.java:\n" + "\n".join(differ))
os.remove(generated)
# androidx/viewpager/R.java is checked in and stays as it is
for root, _, files in os.walk(gen):
    for file in files:
        relative = os.path.relpath(os.path.join(root, file), gen)
        if os.path.exists(os.path.join(base, "src/main/java", relative)):
            os.remove(os.path.join(root, file))
print("resources.py: %d app ids pinned, %d library packages" % (len(pinned), len(packages)))
