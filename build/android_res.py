#!/usr/bin/env python3
"""The Android part of the Maven build, run by exec-maven-plugin in generate-sources.

Maven has copied the AARs to target/aar/main (runtime) and target/aar/test (test scope). This
script unpacks them, puts their classes on the classpaths (target/classes, or target/test-classes
for test-only AARs), compiles the app's and the libraries' resources with Debian's aapt v1 into
target/app.ap_ with the library R classes in target/generated-sources/r, and writes the test
config that tells Robolectric where the manifest and the resources are. The committed R.java stays
the app's R: aapt's own app R is deleted.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aar")
APP_PACKAGE = "py.com.emprendimientoscieloazul.deliveryapp"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_DIR = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "app.ap_")


def unpack_jars(aar, exploded, classes_dir):
    with zipfile.ZipFile(aar) as z:
        z.extractall(exploded)
    for jar in [os.path.join(exploded, "classes.jar")] + glob.glob(os.path.join(exploded, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)


def fix_res(res):
    """Rewrites the aapt2-era forms that aapt v1 refuses."""
    declared, used = set(), set()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        # Material's time picker layouts use ConstraintLayout attributes; the app ships no
        # ConstraintLayout and shows no time picker, so those attributes are dropped.
        fixed = re.sub(r'\s+\w+:(layout_constraint\w*|constraint_referenced_ids|barrier\w+)="[^"]*"', "", fixed)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)
        declared.update(re.findall(r'<item type="id" name="([^"]+)"', fixed))
        used.update(re.findall(r'"@\+?id/([A-Za-z0-9_.]+)"', fixed))
    missing = sorted(used - declared)
    if missing:
        # An @id/x used before its @+id/x is fine for aapt2 but not for aapt v1: declare them first.
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_aar_ids.xml"), "w", encoding="utf-8") as f:
            f.write("<resources>\n")
            for name in missing:
                f.write('<item type="id" name="%s"/>\n' % name)
            f.write("</resources>\n")


def main():
    main_aars = sorted(glob.glob(os.path.join(AARS, "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(AARS, "test", "*.aar")))
                 if os.path.basename(a) not in main_names]

    res_dirs, packages = [], []
    for aar in main_aars:
        exploded = os.path.join(AARS, "exploded", os.path.basename(aar)[:-4])
        unpack_jars(aar, exploded, os.path.join(TARGET, "classes"))
        res = os.path.join(exploded, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            res_dirs.append(res)
        with open(os.path.join(exploded, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package not in packages:
            packages.append(package)
    for aar in test_aars:
        exploded = os.path.join(AARS, "exploded-test", os.path.basename(aar)[:-4])
        unpack_jars(aar, exploded, os.path.join(TARGET, "test-classes"))

    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(packages), "-J", R_DIR, "-F", APK]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(R_DIR, *APP_PACKAGE.split("."), "R.java"))

    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % APK)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
