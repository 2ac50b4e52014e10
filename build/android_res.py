#!/usr/bin/env python3
"""Android resource step of the Maven build (pom.xml runs it in generate-sources).

Usage: android_res.py <project dir> <target dir>
- unpacks each AAR (target/aar/*.aar) and puts its classes.jar and libs/*.jar into target/classes;
- copies each AAR's res/ with the changes Debian's old aapt needs (see the fix_* functions);
- runs aapt over the app's res and the libraries' (R classes for the app and each library package,
  and target/resources.ap_);
- writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.melvoza.goclaw"

project, target = sys.argv[1], sys.argv[2]
aar_dir = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
fixed_res = os.path.join(target, "aar-res")
r_dir = os.path.join(target, "generated-sources", "r")
apk = os.path.join(target, "resources.ap_")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")


def api_level(folder):
    m = re.search(r"-v(\d+)(-|$)", folder)
    return int(m.group(1)) if m else 0


def fix_values(text):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<macro\s+name=\"[^\"]+\"\s*>[^<]*</macro>", "", text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\"\s*>([^<]*%)</dimen>",
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r"<attr\s+name=\"android:lStar\"\s*/>", "", text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name in seen and a.group(0).endswith("/>"):
                return ""
            seen.add(name)
            return re.sub(r'\s+format="[^"]*"', "", a.group(0)) if name.startswith("android:") else a.group(0)

        return re.sub(r"<attr\b[^>]*>", attr, m.group(0))

    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", styleable, text, flags=re.S)


def fix_res(src, dst, macros):
    for folder in sorted(os.listdir(src)):
        if api_level(folder) >= 31:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            for m, value in macros.items():
                text = text.replace("@macro/" + m, value)
            if folder.startswith("values"):
                text = fix_values(text)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    os.makedirs(classes, exist_ok=True)
    libs = []
    for name in sorted(os.listdir(aar_dir)):
        if name.endswith(".aar"):
            libs.append(name[:-4])
            shutil.rmtree(os.path.join(aar_dir, libs[-1]), ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(os.path.join(aar_dir, libs[-1]))
    macros = {}
    for lib in libs:
        base = os.path.join(aar_dir, lib)
        jars = [os.path.join(base, "classes.jar")]
        if os.path.isdir(os.path.join(base, "libs")):
            jars += [os.path.join(base, "libs", j) for j in os.listdir(os.path.join(base, "libs"))]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if n.endswith(".class")])
        values = os.path.join(base, "res", "values", "values.xml")
        if os.path.isfile(values):
            with open(values, encoding="utf-8") as f:
                macros.update(re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>([^<]*)</macro>", f.read()))

    shutil.rmtree(fixed_res, ignore_errors=True)
    res_args, packages = ["-S", os.path.join(project, "src", "main", "res")], []
    for lib in libs:
        res = os.path.join(aar_dir, lib, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        fix_res(res, os.path.join(fixed_res, lib), macros)
        res_args += ["-S", os.path.join(fixed_res, lib)]
        package = ET.parse(os.path.join(aar_dir, lib, "AndroidManifest.xml")).getroot().get("package")
        if package not in packages:
            packages.append(package)

    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest] + res_args +
                   ["-I", FRAMEWORK, "-J", r_dir, "-F", apk, "--extra-packages", ":".join(packages)],
                   check=True)

    # aapt left out android:lStar, which API 29 lacks; androidx.core still reads the field.
    for root, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(root, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            m = re.search(r"public static( final)? int ColorStateListItem_lStar\s*=\s*(\d+);", text)
            if m and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(m.group(0), m.group(0) + "\n        public static%s int "
                                    "ColorStateListItem_android_lStar = %s;" % (m.group(1) or "", m.group(2)))
                with open(path, "w", encoding="utf-8") as f:
                    f.write(text)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath(apk), os.path.abspath(manifest), APP_PACKAGE))


main()
