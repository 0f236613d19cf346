#!/usr/bin/env python3
"""Gives plain jars (no Bundle-SymbolicName) a minimal OSGi manifest, in place: every package exported with the
jar's version, DynamicImport-Package: * for their own dependencies. Usage: wrap.py JAR..."""
import os, re, shutil, sys, zipfile

NAMES = {"batik-css": "org.apache.batik.css", "batik-util": "org.apache.batik.util",
         "batik-i18n": "org.apache.batik.i18n", "batik-constants": "org.apache.batik.constants",
         "batik-shared-resources": "org.apache.batik.shared.resources",
         "xmlgraphics-commons": "org.apache.xmlgraphics", "xml-apis-ext": "org.apache.xml.apis.ext"}


def wrap(path):
    with zipfile.ZipFile(path) as z:
        names = z.namelist()
        mf = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace") if "META-INF/MANIFEST.MF" in names else ""
        if "Bundle-SymbolicName" in mf:
            return
        pkgs = sorted({os.path.dirname(n).replace("/", ".") for n in names
                       if n.endswith(".class") and "/" in n and not n.startswith("META-INF")})
        art, ver = re.match(r"(.+?)-(\d[\w.\-]*)$", os.path.basename(path)[:-4]).groups()
        nums = [str(int(p)) if p.isdigit() else "0" for p in re.split(r"[.-]", ver)[:3]]
        v = ".".join(nums + ["0"] * (3 - len(nums)))
        lines = ["Manifest-Version: 1.0", "Bundle-ManifestVersion: 2", "Bundle-SymbolicName: " + NAMES.get(art, art),
                 "Bundle-Version: " + v, "Bundle-Name: %s (wrapped)" % art, "DynamicImport-Package: *"]
        if pkgs:
            lines.append("Export-Package: " + ",".join('%s;version="%s"' % (p, v) for p in pkgs))
        out = []
        for line in lines:  # manifest lines are at most 72 bytes
            out.append(line[:70])
            out += [" " + line[i:i + 69] for i in range(70, len(line), 69)]
        with zipfile.ZipFile(path + ".tmp", "w", zipfile.ZIP_DEFLATED) as zo:
            zo.writestr("META-INF/MANIFEST.MF", "\r\n".join(out) + "\r\n\r\n")
            for info in z.infolist():
                if info.filename.upper() != "META-INF/MANIFEST.MF" and not re.match(r"META-INF/.*\.(SF|RSA|DSA|EC)$", info.filename, re.I):
                    zo.writestr(info, z.read(info.filename))
    shutil.move(path + ".tmp", path)
    print("wrapped", os.path.basename(path))


for p in sys.argv[1:]:
    wrap(p)
