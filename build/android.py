#!/usr/bin/env python3
"""What Android's Gradle plugin would do before compiling, for the Maven build (pom.xml).

Usage: android.py <target dir> <generated sources dir>
Unpacks the AARs that Maven copied to <target>/aar/{app,test}, puts their classes on the class paths,
links the app's and the libraries' resources with Debian's aapt, writes R for the app and for each
library, writes a view binding class for each layout, and Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET, GEN = (os.path.abspath(a) for a in sys.argv[1:3])
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
RES = os.path.join(ROOT, "src/main/res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def unpack(aar, into):
    if os.path.isdir(into) and os.path.getmtime(into) >= os.path.getmtime(aar):
        return
    shutil.rmtree(into, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(into)
    for path in glob.glob(os.path.join(into, "res/**/*.xml"), recursive=True):
        text = open(path, encoding="utf-8").read()
        if "/values" in path:  # aapt v1 reads neither of these
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr (?:format="[^"]*" )?(name="android:[^"]+")(?: format="[^"]*")?', r"<attr \1", text)
        else:
            text = text.replace('"@id/', '"@+id/')
        open(path, "w", encoding="utf-8").write(text)
    os.utime(into)


def jars_into(folder, classes):
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs/*.jar")):
        if os.path.isfile(jar):
            zipfile.ZipFile(jar).extractall(classes)


def java_name(name):
    return re.sub(r"_([a-zA-Z0-9])", lambda m: m.group(1).upper(), name)


def symbols(path):
    """R.txt lines keyed by (type, name)."""
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, entries):
    by_type = {}
    for (kind, name), (java_type, value) in sorted(entries.items()):
        value = "{ " + value.strip("{} ") + " }" if java_type == "int[]" else value
        by_type.setdefault(kind, []).append(f"        public static final {java_type} {name} = {value};")
    body = "".join(f"    public static final class {kind} {{\n" + "\n".join(lines) + "\n    }\n"
                   for kind, lines in by_type.items())
    folder = os.path.join(GEN, package.replace(".", "/"))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write(
        f"package {package};\n\npublic final class R {{\n{body}}}\n")


def view_class(tag):
    if "." in tag:
        return tag
    return ("android.view." if tag in ("View", "ViewStub", "SurfaceView", "TextureView")
            else "android.webkit." if tag == "WebView" else "android.widget.") + tag


def write_binding(package, layout):
    name = os.path.splitext(os.path.basename(layout))[0]
    cls = java_name("_" + name) + "Binding"
    root = ET.parse(layout).getroot()
    views = [(java_name(v.get(ANDROID_NS + "id").split("/")[1]), view_class(v.tag))
             for v in root.iter() if (v.get(ANDROID_NS + "id") or "").startswith("@+id/")]
    root_type = view_class(root.tag)
    fields = "".join(f"    public final {t} {f};\n" for f, t in views)
    finds = "".join(f"        this.{f} = rootView.findViewById({package}.R.id.{f});\n" for f, t in views)
    folder = os.path.join(GEN, package.replace(".", "/"), "databinding")
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, cls + ".java"), "w", encoding="utf-8").write(f"""package {package}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** View binding of res/layout/{name}.xml, written by build/android.py. */
public final class {cls} implements androidx.viewbinding.ViewBinding {{
    private final {root_type} rootView;
{fields}
    private {cls}({root_type} rootView) {{
        this.rootView = rootView;
{finds}    }}

    @Override
    public {root_type} getRoot() {{
        return rootView;
    }}

    public static {cls} inflate(LayoutInflater inflater) {{
        return inflate(inflater, null, false);
    }}

    public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
        View root = inflater.inflate({package}.R.layout.{name}, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }}

    public static {cls} bind(View rootView) {{
        return new {cls}(({root_type}) rootView);
    }}
}}
""")


def main():
    unpacked = os.path.join(TARGET, "aar/unpacked")
    classes, test_classes = os.path.join(TARGET, "classes"), os.path.join(TARGET, "test-classes")
    app_aars = sorted(glob.glob(os.path.join(TARGET, "aar/app/*.aar")))
    names = {os.path.basename(a) for a in app_aars}
    libraries, stamp = [], os.path.join(classes, ".aar-classes")
    for aar in app_aars:
        folder = os.path.join(unpacked, os.path.basename(aar)[:-4])
        unpack(aar, folder)
        if not os.path.isfile(stamp) or os.path.getmtime(folder) > os.path.getmtime(stamp):
            jars_into(folder, classes)
        libraries.append(folder)
    open(stamp, "w").close()
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar/test/*.aar"))):
        if os.path.basename(aar) not in names:
            folder = os.path.join(unpacked, "test", os.path.basename(aar)[:-4])
            unpack(aar, folder)
            jars_into(folder, test_classes)

    package = ET.parse(MANIFEST).getroot().get("package")
    assets, symbols_dir = os.path.join(TARGET, "assets"), os.path.join(TARGET, "rtxt")
    for folder in (assets, symbols_dir, GEN):
        os.makedirs(folder, exist_ok=True)
    res_dirs = [d for lib in libraries for d in [os.path.join(lib, "res")] if os.path.isdir(d)]
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-S", RES] + [a for d in res_dirs for a in ("-S", d)] + [
               "-A", assets, "-J", GEN, "--output-text-symbols", symbols_dir,
               "-F", os.path.join(TARGET, "resources.ap_")]
    done = subprocess.run(command, capture_output=True, text=True)
    if done.returncode != 0:
        sys.exit("aapt failed:\n" + done.stdout + done.stderr)

    app_symbols = symbols(os.path.join(symbols_dir, "R.txt"))
    for lib in libraries:
        r_txt, lib_manifest = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not (os.path.isfile(r_txt) and os.path.isfile(lib_manifest)):
            continue
        lib_package = ET.parse(lib_manifest).getroot().get("package")
        wanted = symbols(r_txt)
        if lib_package != package and wanted:
            write_r(lib_package, {k: app_symbols[k] for k in wanted if k in app_symbols})
    for layout in sorted(glob.glob(os.path.join(RES, "layout/*.xml"))):
        write_binding(package, layout)

    config = os.path.join(test_classes, "com/android/tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        f"android_resource_apk={TARGET}/resources.ap_\nandroid_merged_manifest={MANIFEST}\n"
        f"android_custom_package={package}\n")


main()
