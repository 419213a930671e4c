#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt (aapt1) and puts the libraries' classes on the
class path. The AAR resources are copied and changed where aapt1 cannot read their syntax.
Usage: python3 build/resources.py <maven build directory>"""
import os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
top = os.path.dirname(target)
aars = os.path.join(target, "aars")
work = os.path.join(target, "aar-res")
generated = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"


def version_too_new(folder):
    match = re.search(r"-v(\d+)(-|$)", folder)
    return match is not None and int(match.group(1)) >= 30


def styleable(block):
    block = re.sub(r'<attr\b[^>]*?name="(android:[^"]+)"[^>]*?/>', r'<attr name="\1"/>', block)
    seen, out = set(), []
    for line in re.split(r"(?<=>)", block):
        tag = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if tag and tag.group(1) in seen:
            continue
        if tag:
            seen.add(tag.group(1))
        out.append(line)
    return "".join(out)


def change(text, macros, layout):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", lambda m: styleable(m.group(0)), text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    if layout:
        text = text.replace('="@id/', '="@+id/')
    return text


def unpack(files, into):
    """Unzips each AAR, then its classes into the main or the test class folder."""
    for file in sorted(os.listdir(files)) if os.path.isdir(files) else []:
        folder = os.path.join(aars, file[:-len(".aar")])
        with zipfile.ZipFile(os.path.join(files, file)) as archive:
            archive.extractall(folder)
        classes = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            classes += [os.path.join(libs, jar) for jar in os.listdir(libs) if jar.endswith(".jar")]
        for jar in classes:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as archive:
                    archive.extractall(into, [n for n in archive.namelist() if n.endswith(".class")])


def prepare():
    shutil.rmtree(aars, ignore_errors=True)
    unpack(os.path.join(target, "aar-test-files"), os.path.join(target, "test-classes"))
    test_only = set(os.listdir(aars)) if os.path.isdir(aars) else set()
    unpack(os.path.join(target, "aar-files"), os.path.join(target, "classes"))
    libraries, packages = [], []
    macros = {}
    for name in sorted(os.listdir(aars)):
        values = os.path.join(aars, name, "res", "values", "values.xml")
        if os.path.exists(values):
            for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()):
                macros[key] = value
    for name in sorted(set(os.listdir(aars)) - test_only):
        library = os.path.join(aars, name)
        manifest = open(os.path.join(library, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = os.path.join(library, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        copy = os.path.join(work, name)
        shutil.rmtree(copy, ignore_errors=True)
        for folder in os.listdir(res):
            if version_too_new(folder):
                continue
            os.makedirs(os.path.join(copy, folder))
            for file in os.listdir(os.path.join(res, folder)):
                source, dest = os.path.join(res, folder, file), os.path.join(copy, folder, file)
                if file.endswith(".xml"):
                    text = open(source, encoding="utf-8").read()
                    open(dest, "w", encoding="utf-8").write(change(text, macros, folder.startswith("layout")))
                else:
                    shutil.copy(source, dest)
        libraries.append(copy)
    return libraries, packages


def stand_ins():
    """The hosts file and TLS key that let the JVM reach the HTTPS stand-ins in stubs/ by name."""
    folder = os.path.join(target, "stubs")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "hosts"), "w") as out:
        out.write("127.0.0.1 localhost\n127.0.0.2 vendor.example\n127.0.0.3 editor.example\n")
    store = os.path.join(folder, "trust.p12")
    if not os.path.exists(store):
        subprocess.run(["keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12",
                        "-storepass", "midium-stub", "-keypass", "midium-stub", "-alias", "stand-in",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=stand-in", "-ext", "SAN=dns:vendor.example,dns:editor.example"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def main():
    stand_ins()
    libraries, packages = prepare()
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(top, "src/main/AndroidManifest.xml"), "-S", os.path.join(top, "src/main/res")]
    for library in libraries:
        command += ["-S", library]
    command += ["-A", os.path.join(top, "src/main/assets"), "-I", framework, "-J", generated,
                "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)
    for folder, _, files in os.walk(generated):
        if "R.java" not in files:
            continue
        path = os.path.join(folder, "R.java")
        if os.path.relpath(path, generated) == os.path.join("cc", "dalretra", "midiumeditor", "R.java"):
            os.remove(path)  # the committed R.java, pinned by res/values/public.xml, stays the app's R
            continue
        text = open(path, encoding="utf-8").read()
        text = re.sub(r"(\s*)public static final int ColorStateListItem_lStar = (\w+);",
                      r"\g<0>\1public static final int ColorStateListItem_android_lStar = \2;", text)
        open(path, "w", encoding="utf-8").write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=cc.dalretra.midiumeditor\n"
                  % (os.path.join(target, "resources.ap_"), os.path.join(top, "src/main/AndroidManifest.xml")))


main()
