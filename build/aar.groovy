// Run by gmavenplus at generate-sources (see pom.xml). Maven resolves aar dependencies but never
// puts them on a classpath, and there is no Android SDK here, so this script:
//  1. unpacks each aar under target/aars/ and rewrites the bits of its res that aapt v1 refuses,
//  2. points the aar artifact at its classes.jar, so kotlinc, javac and surefire see its classes,
//  3. runs Debian's aapt over the app's res and every aar's res: target/resources.ap_, target/R.txt
//     and R.java for net.raltenix.metronome and net.raltenix.filedialog,
//  4. writes each library's R.java from its own R.txt with the final ids from target/R.txt,
//  5. writes com/android/tools/test_config.properties, through which Robolectric loads the resources.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File gen = new File(target, 'generated-sources/r')
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
String framework = project.properties['aapt.framework']
String appPkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def unzip = { File zip, File dir ->
    dir.deleteDir()
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            File f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// What aapt v1 (API 29 framework) refuses in current AndroidX res.
def rewrite = { File res ->
    res.eachDir { d ->
        boolean values = d.name.startsWith('values'), layout = d.name.startsWith('layout')
        if (!values && !layout) return
        d.eachFileMatch(~/.*\.xml/) { f ->
            String s = f.getText('UTF-8'), t = s
            if (values) {
                t = t.replaceAll(/<id(\s[^>]*?)\/>/, '<item type="id"$1/>')
                t = t.replaceAll(/<attr name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
                t = t.replaceAll(/<attr\s[^>]*name="android:[^"]*"[^>]*>/) { String tag -> tag.replaceAll(/\s+format="[^"]*"/, '') }
            } else {
                t = t.replace('"@id/', '"@+id/')
            }
            if (t != s) f.setText(t, 'UTF-8')
        }
    }
}

def libs = []   // [package, dir] of each unpacked aar
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    File dir = new File(target, "aars/${a.groupId}_${a.artifactId}-${a.version}")
    unzip(a.file, dir)
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    if (a.scope == 'test') return   // test libraries (Robolectric's): classes only
    File res = new File(dir, 'res')
    if (res.isDirectory()) rewrite(res)
    String pkg = (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
    libs << [pkg, dir]
}

gen.deleteDir()
gen.mkdirs()
// The app's res comes first, so that it wins over the libraries'. The filedialog classes use their own R.
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '--extra-packages', 'net.raltenix.filedialog',
           '-M', manifest.path, '-I', framework, '-J', gen.path,
           '--output-text-symbols', target.path, '-F', new File(target, 'resources.ap_').path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libs.each { pkg, dir -> if (new File(dir, 'res').isDirectory()) cmd += ['-S', new File(dir, 'res').path] }
def proc = cmd.execute()
def out = new StringBuffer()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out")
if (out) log.info(out.toString().trim())

// Lines of an R.txt: "int[] styleable ActionBar { 0x7f010001, ... }" or "int attr colorPrimary 0x7f010366"
def symbols = { File f -> f.readLines().collect { it.split(' ', 4) }.findAll { it.length == 4 } }
def ids = symbols(new File(target, 'R.txt')).collectEntries { [("${it[1]} ${it[2]}".toString()): it] }
libs.each { pkg, dir ->
    File rtxt = new File(dir, 'R.txt')
    if (!rtxt.isFile()) return
    def byType = new TreeMap<String, List<String>>()
    symbols(rtxt).each { p ->
        def v = ids["${p[1]} ${p[2]}".toString()]   // none for what newer siblings dropped: left out, as AGP does
        if (v) byType.computeIfAbsent(p[1]) { [] } << "        public static ${v[0]} ${p[2]} = ${v[3]};".toString()
    }
    if (!byType) return
    File java = new File(gen, pkg.replace('.', '/') + '/R.java')
    java.parentFile.mkdirs()
    java.withWriter('UTF-8') { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        byType.each { type, lines -> w << "    public static final class $type {\n" << lines.join('\n') << "\n    }\n" }
        w << "}\n"
    }
}
project.addCompileSourceRoot(gen.path)

File config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
def props = new Properties()
props.android_resource_apk = new File(target, 'resources.ap_').path
props.android_merged_manifest = manifest.path
props.android_custom_package = appPkg
config.withWriter('UTF-8') { props.store(it, null) }
