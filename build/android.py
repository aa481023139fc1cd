"""Android steps of the Maven build: unpack AARs, merge manifests, run aapt, write Robolectric's test_config."""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

APP = 'info.pelrenor.quotes'
A = '{http://schemas.android.com/apk/res/android}'
T = os.path.abspath('target')
OUT, AAR = T + '/android', T + '/aar'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')


def unzip(src, dst, only=None):
    with zipfile.ZipFile(src) as z:
        for n in z.namelist():
            if only is None or only(n):
                z.extract(n, dst)


def fix_res(res):
    for f in glob.glob(res + '/*/*.xml'):
        s = t = open(f, encoding='utf-8').read()
        kind = os.path.basename(os.path.dirname(f))
        if kind.startswith('values'):
            t = re.sub(r'<id (name="[^"]*")\s*/>', r'<item type="id" \1/>', t)
            t = re.sub(r'<attr [^>]*"android:[^>]*>', lambda m: re.sub(r' format="[^"]*"', '', m[0]), t)
        elif kind.startswith('layout'):
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(f, 'w', encoding='utf-8').write(t)


def merge(app, libs):
    root = ET.parse(app).getroot()
    root.set('package', root.get('package') or APP)
    if root.find('uses-sdk') is None:
        ET.SubElement(root, 'uses-sdk', {A + 'minSdkVersion': '21', A + 'targetSdkVersion': '34'})
    appl = root.find('application')
    key = lambda e: (e.tag, e.get(A + 'name'))
    have = {key(e): e for e in list(root) + list(appl)}
    for lib in libs:
        lroot = ET.fromstring(open(lib, encoding='utf-8').read().replace('${applicationId}', APP))
        pkg = lroot.get('package')
        la = lroot.find('application')
        for parent, e in [(root, e) for e in lroot if e.tag not in ('uses-sdk', 'application')] + \
                         [(appl, e) for e in (la if la is not None else [])]:
            n = e.get(A + 'name')
            if n and n.startswith('.'):
                e.set(A + 'name', pkg + n)
            old = have.get(key(e))
            if old is None:
                have[key(e)] = e
                parent.append(e)
            else:
                names = {c.get(A + 'name') for c in old}
                old.extend(c for c in e if c.get(A + 'name') not in names)
    ET.ElementTree(root).write(OUT + '/AndroidManifest.xml', encoding='utf-8', xml_declaration=True)


def main():
    shutil.rmtree(OUT, ignore_errors=True)
    os.makedirs(OUT)
    res, pkgs, mans = [], [], []
    for f in sorted(glob.glob(AAR + '/*.aar')):
        d = f[:-4]
        shutil.rmtree(d, ignore_errors=True)
        unzip(f, d)
        test = os.path.basename(d).startswith('androidx.test.')
        for j in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
            unzip(j, T + ('/test-classes' if test else '/classes'), lambda n: not n.startswith('META-INF/'))
        if test:
            continue
        mans.append(d + '/AndroidManifest.xml')
        pkgs.append(ET.parse(mans[-1]).getroot().get('package'))
        if os.path.isdir(d + '/res'):
            fix_res(d + '/res')
            res.append(d + '/res')
    merge('src/main/AndroidManifest.xml', mans)
    gen = T + '/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    assets = os.path.abspath('src/main/assets')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', OUT + '/AndroidManifest.xml', '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen, '-F', OUT + '/resources.ap_',
           '--extra-packages', ':'.join(sorted(set(pkgs) - {APP}))]
    for r in ['src/main/res'] + res:
        if os.path.isdir(r):
            cmd += ['-S', r]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)
    cfg = T + '/test-classes/com/android/tools'
    os.makedirs(cfg, exist_ok=True)
    with open(cfg + '/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={OUT}/AndroidManifest.xml\nandroid_merged_assets={assets}\n'
                f'android_resource_apk={OUT}/resources.ap_\nandroid_custom_package={APP}\n')


main()
