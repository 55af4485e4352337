#!/usr/bin/env python3
"""Android resources without the Android SDK: Debian's aapt (v1) + framework-res.apk (API 29).

Run from the project root after the AARs are unpacked into target/aar/{main,test}/<artifact>/.
 1. copies src/main/res and adds values/public.xml made from the hand-written
    src/main/java/<pkg>/R.java, so aapt gives the app's resources exactly those ids;
 2. aapt package: app res + every AAR's res (as overlays), linked against framework-res.apk,
    -> target/aapt/resources.ap_ (resources.arsc + compiled manifest and XML files)
    -> R.java for every AAR package (--extra-packages) into target/generated-sources/aapt;
 3. checks the app R.java aapt generated against the hand-written one (ids must match),
    and drops it, so only the hand-written one is compiled;
 4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys

ROOT = os.getcwd()
T = os.path.join(ROOT, 'target')
FW = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
MIN_SDK, TARGET_SDK = '24', '34'
# library manifests whose <application> components are merged into the manifest the tests use
# (ui-test-manifest declares androidx.activity.ComponentActivity for createComposeRule()).
# Others (androidx.startup's InitializationProvider, ...) are left out on purpose.
MERGE_FROM = os.environ.get('MERGE_MANIFESTS', 'androidx.compose.ui.test.manifest').split(',')
ANDROID_NS = 'http://schemas.android.com/apk/res/android'

def merged_manifest(out):
    import xml.etree.ElementTree as ET
    ET.register_namespace('android', ANDROID_NS)
    tree = ET.parse(MANIFEST)
    app = tree.getroot().find('application')
    name = '{%s}name' % ANDROID_NS
    have = {e.get(name): e for e in app}
    pkg = tree.getroot().get('package')
    for mf in sorted(glob.glob(os.path.join(T, 'aar', '*', '*', 'AndroidManifest.xml'))):
        scope = os.path.basename(os.path.dirname(os.path.dirname(mf)))
        text = open(mf, encoding='utf-8').read().replace('${applicationId}', pkg)
        lib = ET.fromstring(text)
        wanted = lib.get('package') in MERGE_FROM or (scope == 'main' and 'main:*' in MERGE_FROM)
        if not wanted or lib.find('application') is None:
            continue
        for comp in lib.find('application'):
            n = comp.get(name, '')
            if n.startswith('.'):
                n = lib.get('package') + n
                comp.set(name, n)
            if n not in have:
                app.append(comp)
                have[n] = comp
            else:  # same component in several libraries (Firebase's ComponentDiscoveryService): merge children
                mine = have[n]
                if mine is None:
                    continue
                names = {c.get(name) for c in mine}
                for c in comp:
                    if c.get(name) not in names:
                        mine.append(c)
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out

def manifest_package(path):
    m = re.search(r'<manifest[^>]*\spackage="([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None

def parse_r(path):
    """{(type, name): id} from an R.java (int fields only)."""
    out, typ = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class\s+(\w+)\s*\{', line)
        if m and m.group(1) != 'R':
            typ = m.group(1)
        for name, val in re.findall(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)', line):
            out[(typ, name)] = int(val, 16)
    return out

def unpack_aars():
    """target/aar/<scope>/*.aar -> target/aar/<scope>/<name>/ ; classes.jar and libs/*.jar
    extracted into the class output dir of that scope (kotlinc, javac and surefire all see it)."""
    import zipfile
    for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
        dest = os.path.join(T, classes)
        os.makedirs(dest, exist_ok=True)
        for aar in sorted(glob.glob(os.path.join(T, 'aar', scope, '*.aar'))):
            d = aar[:-4]
            stamps = os.path.join(dest, 'META-INF', 'aar-unpacked')
            os.makedirs(stamps, exist_ok=True)
            stamp = os.path.join(stamps, os.path.basename(d))
            if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
                continue
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            for jar in [os.path.join(d, 'classes.jar')] + sorted(glob.glob(os.path.join(d, 'libs', '*.jar'))):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            if n.endswith('/') or n == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', n):
                                continue
                            z.extract(n, dest)
            open(stamp, 'w').close()

# aapt2-only syntax in AAR values that aapt v1 rejects, rewritten for it
VALUE_FIXES = [
    (re.compile(r'<id\s+name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
]

_fw_attrs = None
def framework_attrs():
    """names of the attrs framework-res.apk (API 29) defines"""
    global _fw_attrs
    if _fw_attrs is None:
        out = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout
        _fw_attrs = set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)', out))
    return _fw_attrs

# (styleable, attr name, framework id) for android: attrs newer than framework-res.apk
# (android:lStar, API 31): removed for aapt, put back into the R classes after it
NEWER_FW_ATTRS = []

def r_txt_styleables(path):
    arrays, idx = {}, {}
    if os.path.isfile(path):
        for line in open(path):
            m = re.match(r'int\[\] styleable (\w+) \{([^}]*)\}', line)
            if m:
                arrays[m.group(1)] = [int(x, 16) for x in m.group(2).replace(',', ' ').split()]
            m = re.match(r'int styleable (\w+) (\d+)', line)
            if m:
                idx[m.group(1)] = int(m.group(2))
    return arrays, idx

def copy_lib_res(src, dst):
    shutil.copytree(src, dst)
    fw = framework_attrs()
    arrays, idx = r_txt_styleables(os.path.join(os.path.dirname(src), 'R.txt'))
    for f in glob.glob(os.path.join(dst, 'values*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = text
        for rx, rep in VALUE_FIXES:
            new = rx.sub(rep, new)
        def strip_newer(m):
            body = m.group(2)
            for a in re.findall(r'<attr\s+name="android:(\w+)"\s*/>', body):
                if a not in fw:
                    rid = arrays[m.group(1)][idx[f'{m.group(1)}_android_{a}']]
                    NEWER_FW_ATTRS.append((m.group(1), a, rid))
                    body = re.sub(r'<attr\s+name="android:%s"\s*/>' % a, '', body)
            return m.group(0).replace(m.group(2), body)
        new = re.sub(r'<declare-styleable\s+name="(\w+)"\s*>(.*?)</declare-styleable>', strip_newer, new, flags=re.S)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)
    return dst

def put_back_newer_attrs(r_java):
    """re-insert the stripped framework attrs into styleable arrays and renumber their indexes"""
    text = open(r_java, encoding='utf-8').read()
    for styleable, attr, rid in sorted(set(NEWER_FW_ATTRS)):
        m = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % styleable, text)
        if not m:
            continue
        old = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
        fields = dict((n, old[int(i)]) for n, i in
                      re.findall(r'public static final int (%s_\w+) = (\d+);' % styleable, text))
        fields[f'{styleable}_android_{attr}'] = rid
        new = sorted(set(old + [rid]))
        text = text[:m.start(2)] + '\n            ' + ', '.join('0x%08x' % x for x in new) + '\n        ' + text[m.end(2):]
        for n, v in fields.items():
            line = 'public static final int %s = %d;' % (n, new.index(v))
            if re.search(r'public static final int %s = \d+;' % n, text):
                text = re.sub(r'public static final int %s = \d+;' % n, line, text)
            else:
                text = text.replace(m.group(1), line + '\n        ' + m.group(1), 1)
    open(r_java, 'w', encoding='utf-8').write(text)

def main():
    unpack_aars()
    pkg = manifest_package(MANIFEST)
    hand_r = os.path.join(ROOT, 'src/main/java', *pkg.split('.'), 'R.java')
    work = os.path.join(T, 'aapt')
    shutil.rmtree(work, ignore_errors=True)
    res = os.path.join(work, 'res')
    shutil.copytree(os.path.join(ROOT, 'src/main/res'), res)
    os.makedirs(os.path.join(res, 'values'), exist_ok=True)
    want = parse_r(hand_r) if os.path.exists(hand_r) else {}
    with open(os.path.join(res, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (typ, name), rid in sorted(want.items(), key=lambda x: x[1]):
            f.write(f'  <public type="{typ}" name="{name.replace("_", ".") if typ == "style" else name}" id="0x{rid:08x}"/>\n')
        f.write('</resources>\n')

    # library resources: main AARs (test AARs only add a manifest/no resources here)
    libs, pkgs = [], []
    for d in sorted(glob.glob(os.path.join(T, 'aar', '*', '*'))):
        if not os.path.isdir(d):
            continue
        mf = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.isfile(mf):
            continue
        p = manifest_package(mf)
        r_txt = os.path.join(d, 'R.txt')
        has_res = os.path.isdir(os.path.join(d, 'res')) and os.listdir(os.path.join(d, 'res'))
        if p and p != pkg and p not in pkgs and (has_res or (os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0)):
            pkgs.append(p)
        if has_res:
            libs.append(copy_lib_res(os.path.join(d, 'res'), os.path.join(work, 'libres', os.path.basename(d))))

    manifest = merged_manifest(os.path.join(work, 'AndroidManifest.xml'))
    gen = os.path.join(work, 'gen')
    os.makedirs(gen)
    apk = os.path.join(work, 'resources.ap_')
    assets = os.path.join(ROOT, 'src/main/assets')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FW, '--min-sdk-version', MIN_SDK, '--target-sdk-version', TARGET_SDK,
           '-S', res]
    for l in libs:
        cmd += ['-S', l]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-m', '-J', gen, '-F', apk]
    if pkgs:
        cmd += ['--extra-packages', ':'.join(pkgs)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed')
    noise = [l for l in (r.stdout + r.stderr).splitlines() if l.strip()]
    if noise:
        print('aapt: %d lines of output, first: %s' % (len(noise), noise[:3]))

    # the app's R: ids must be those of the hand-written R.java
    gen_app_r = os.path.join(gen, *pkg.split('.'), 'R.java')
    got = parse_r(gen_app_r)
    bad = [(k, hex(v), hex(got.get(k, 0))) for k, v in want.items() if got.get(k) != v]
    if bad:
        sys.exit('hand-written R.java disagrees with aapt: %s' % bad[:20])
    os.remove(gen_app_r)
    for r_java in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        put_back_newer_attrs(r_java)
    out = os.path.join(T, 'generated-sources', 'aapt')
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(gen, out)

    tc = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(tc, exist_ok=True)
    os.makedirs(os.path.join(work, 'assets'), exist_ok=True)
    with open(os.path.join(tc, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n')
        f.write(f'android_resource_apk={apk}\n')
        f.write(f'android_merged_assets={assets if os.path.isdir(assets) else os.path.join(work, "assets")}\n')
        f.write(f'android_custom_package={pkg}\n')
    print(f'android_res: {len(want)} app ids checked, {len(libs)} library res dirs, '
          f'{len(pkgs)} library R classes, {len(got)} ids in the table')

if __name__ == '__main__':
    main()
