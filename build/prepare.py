#!/usr/bin/env python3
"""Prepares what Maven can't do for an Android app: run before `mvn` (build/run does).

1. Fetches every artifact of build/android-libs.txt (a pinned, flat list: group:artifact:version:type[:test])
   without transitives, through a generated POM and `mvn dependency:copy-dependencies`.
2. Merges the jars and each AAR's classes.jar (and libs/*.jar) into target/android/android-libs.jar
   (test-only ones into android-test-libs.jar), keeping META-INF/*.kotlin_module.
3. Packages src/main/res with every AAR's res through Debian's aapt (API 29 framework): R.java for the app and
   each library package into target/generated-sources/r, resources into target/android/app.ap_.
4. Writes com/android/tools/test_config.properties for Robolectric into target/android/test-config.
5. Builds the app's native library (src/main/jni) for this machine into target/native.
6. Links src/main/java and stubs/photoview (a stand-in library) into target/main-java, the tree both
   compilers read, leaving out the files that the pom's temporary <excludes> list names.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'target', 'android')
DEPS = os.path.join(OUT, 'deps')
GEN = os.path.join(ROOT, 'target', 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'kr.go.nema.disasteralert_new'


def read_list():
    items = []
    for line in open(os.path.join(ROOT, 'build', 'android-libs.txt')):
        line = line.strip()
        if line and not line.startswith('#'):
            parts = line.split(':')
            items.append((parts[0], parts[1], parts[2], parts[3], len(parts) > 4 and parts[4] == 'test'))
    return items


def fetch(items):
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>'
        '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n'
        for g, a, v, t, _ in items if t != 'pom')
    pom = os.path.join(OUT, 'fetch-pom.xml')
    with open(pom, 'w') as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>local</groupId><artifactId>android-fetch</artifactId><version>1</version>'
                f'<dependencies>\n{deps}</dependencies></project>\n')
    shutil.rmtree(DEPS, ignore_errors=True)
    subprocess.run(['mvn', '-q', '-B', '-f', pom, 'dependency:copy-dependencies', f'-DoutputDirectory={DEPS}', '-Dmdep.prependGroupId=true'],
                   check=True)


def merge(items):
    """Merges the class files; returns {aar name: manifest package} of the AARs, their res unpacked."""
    packages = {}
    jars = {False: zipfile.ZipFile(os.path.join(OUT, 'android-libs.jar'), 'w', zipfile.ZIP_DEFLATED),
            True: zipfile.ZipFile(os.path.join(OUT, 'android-test-libs.jar'), 'w', zipfile.ZIP_DEFLATED)}
    seen = {False: set(), True: set()}

    def add(data, test):
        with zipfile.ZipFile(data) as z:
            for n in z.namelist():
                if n.endswith('/') or n in seen[test] or n.endswith('module-info.class') or re.match(
                        r'META-INF/.*\.(SF|RSA|DSA)$', n):
                    continue
                seen[test].add(n)
                jars[test].writestr(n, z.read(n))

    for g, a, v, t, test in items:
        if t == 'pom':
            continue
        path = os.path.join(DEPS, f'{g}.{a}-{v}.{t}')
        if t == 'jar':
            add(path, test)
            continue
        unpacked = os.path.join(OUT, 'aar', f'{g}.{a}')
        shutil.rmtree(unpacked, ignore_errors=True)
        with zipfile.ZipFile(path) as z:
            z.extractall(unpacked)
        libs = os.path.join(unpacked, 'libs')
        for jar in ['classes.jar'] + [os.path.join('libs', j) for j in sorted(os.listdir(libs) if os.path.isdir(libs) else [])]:
            if os.path.exists(os.path.join(unpacked, jar)):
                add(os.path.join(unpacked, jar), test)
        m = re.search(r'package="([^"]+)"', open(os.path.join(unpacked, 'AndroidManifest.xml')).read())
        if m and not test:
            packages[f'{g}.{a}'] = m.group(1)
    for z in jars.values():
        z.close()
    return packages


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z0-9_]+)', out))


def fix_res(src, dst, fw, removed):
    """Rewrites a copy of an AAR's res into what aapt 1 accepts (see ../shared/android-build/README.md)."""
    macros = {}
    for root, _, fs in os.walk(src):
        for f in fs:
            if f.endswith('.xml') and '/values' in root:
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(os.path.join(root, f)).read(), re.S):
                    macros[m.group(1)] = m.group(2).strip()

    def fix(t, in_values):
        def strip(ds):
            name = re.search(r'<declare-styleable name="([^"]+)"', ds.group(0)).group(1)

            def one(m):
                if m.group(1) in fw:
                    return m.group(0)
                removed.setdefault(name, set()).add(m.group(1))
                return ''
            return re.sub(r'<attr name="android:([A-Za-z0-9_]+)"\s*/>', one, ds.group(0))
        t = re.sub(r'<declare-styleable.*?</declare-styleable>', strip, t, flags=re.S)
        t = re.sub(r'\s(android:([A-Za-z0-9_]+))="[^"]*"',
                   lambda m: m.group(0) if m.group(2) in fw or m.group(2) in ('name', 'type') else '', t)
        t = re.sub(r'<item name="android:([A-Za-z0-9_]+)">[^<]*</item>', lambda m: m.group(0) if m.group(1) in fw else '', t)
        t = re.sub(r'<macro name="[^"]+">.*?</macro>', '', t, flags=re.S)
        for _ in range(3):
            t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)

        def dedupe(m):
            seen, out = set(), []
            for line in m.group(0).split('\n'):
                a = re.search(r'<attr name="([^"]+)"', line)
                if a and '/>' in line:
                    if a.group(1) in seen:
                        continue
                    seen.add(a.group(1))
                out.append(line)
            return '\n'.join(out)
        t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = t.replace('>30%</dimen>', '>16dp</dimen>')  # aapt 1 takes no fraction dimen
        return t if in_values else t.replace('"@id/', '"@+id/')

    for root, _, fs in os.walk(src):
        rel = os.path.relpath(root, src)
        q = re.search(r'-v(\d+)', rel)
        if q and int(q.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in fs:
            p = os.path.join(root, f)
            if f.endswith('.xml'):
                with open(os.path.join(dst, rel, f), 'w') as o:
                    o.write(fix(open(p).read(), rel.startswith('values')))
            else:
                shutil.copy(p, os.path.join(dst, rel, f))


def patch_r(removed):
    """Appends a 0 attr to each styleable that lost an android: attr, with its index field, in every R.java."""
    for root, _, fs in os.walk(GEN):
        for f in fs:
            if f != 'R.java':
                continue
            p = os.path.join(root, f)
            t = open(p).read()
            for s, attrs in removed.items():
                m = re.search(r'(public static final int\[\] %s = \{)(.*?)(\};)' % re.escape(s), t, re.S)
                if not m:
                    continue
                items = [x for x in re.split(r'[,\s]+', m.group(2)) if x]
                n = len(items)
                items += ['0'] * len(attrs)
                t = t[:m.start()] + m.group(1) + ' ' + ', '.join(items) + ' ' + m.group(3) + ''.join(
                    f'\n        public static final int {s}_android_{a} = {n + i};'
                    for i, a in enumerate(sorted(attrs))) + t[m.end():]
            open(p, 'w').write(t)


def package(packages):
    fw = framework_attrs()
    removed = {}
    res_dirs = []
    for a in sorted(packages):
        src = os.path.join(OUT, 'aar', a, 'res')
        if os.path.isdir(src):
            dst = os.path.join(OUT, 'res', a)
            shutil.rmtree(dst, ignore_errors=True)
            fix_res(src, dst, fw, removed)
            res_dirs += ['-S', dst]
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    main = os.path.join(ROOT, 'src', 'main')
    extra = sorted(set(packages.values()) - {PACKAGE})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-J', GEN,
           '-M', os.path.join(main, 'AndroidManifest.xml'), '-S', os.path.join(main, 'res'), *res_dirs,
           '--extra-packages', ':'.join(extra), '-I', FRAMEWORK, '-F', os.path.join(OUT, 'app.ap_')]
    if os.path.isdir(os.path.join(main, 'assets')):
        cmd += ['-A', os.path.join(main, 'assets')]
    subprocess.run(cmd, check=True)
    patch_r(removed)
    conf = os.path.join(OUT, 'test-config', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={os.path.join(OUT, "app.ap_")}\n'
                f'android_merged_manifest={os.path.join(main, "AndroidManifest.xml")}\n'
                f'android_merged_assets={os.path.join(main, "assets")}\n'
                f'android_custom_package={PACKAGE}\n')


def link_sources():
    src = os.path.join(ROOT, 'src', 'main', 'java')
    dst = os.path.join(ROOT, 'target', 'main-java')
    pom = open(os.path.join(ROOT, 'pom.xml')).read()
    excluded = set(re.findall(r'<exclude>([^<]+)</exclude>', pom))
    shutil.rmtree(dst, ignore_errors=True)
    for tree in (src, os.path.join(ROOT, 'stubs', 'photoview')):
        for root, _, fs in os.walk(tree):
            for f in fs:
                rel = os.path.relpath(os.path.join(root, f), tree)
                if rel not in excluded:
                    os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
                    os.symlink(os.path.join(root, f), os.path.join(dst, rel))


def compose_plugin():
    """Kotlin's Compose compiler plugin is passed to kotlinc by its path in the local repository."""
    jar = os.path.expanduser('~/.m2/repository/org/jetbrains/kotlin/kotlin-compose-compiler-plugin/2.0.21/'
                             'kotlin-compose-compiler-plugin-2.0.21.jar')
    if not os.path.exists(jar):
        subprocess.run(['mvn', '-q', '-B', 'dependency:get',
                        '-Dartifact=org.jetbrains.kotlin:kotlin-compose-compiler-plugin:2.0.21'], check=True)


def native():
    java_home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    out = os.path.join(ROOT, 'target', 'native')
    os.makedirs(out, exist_ok=True)
    subprocess.run(['gcc', '-shared', '-fPIC', '-O2', '-I', os.path.join(java_home, 'include'),
                    '-I', os.path.join(java_home, 'include', 'linux'), os.path.join(ROOT, 'src', 'main', 'jni', 'ndk-build.c'),
                    '-o', os.path.join(out, 'libndk-build.so')], check=True)


def main():
    os.makedirs(OUT, exist_ok=True)
    compose_plugin()
    items = read_list()
    stamp = os.path.join(OUT, 'libs.stamp')
    listing = open(os.path.join(ROOT, 'build', 'android-libs.txt')).read() + open(__file__).read()
    if not os.path.exists(stamp) or open(stamp).read() != listing:
        fetch(items)
        packages = merge(items)
        with open(os.path.join(OUT, 'packages.txt'), 'w') as f:
            f.write(''.join(f'{a} {p}\n' for a, p in sorted(packages.items())))
        with open(stamp, 'w') as f:
            f.write(listing)
    packages = dict(line.split() for line in open(os.path.join(OUT, 'packages.txt')))
    package(packages)
    native()
    link_sources()


if __name__ == '__main__':
    sys.exit(main())
