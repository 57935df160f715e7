// Build step run by gmavenplus at generate-sources (see pom.xml):
// 1. unpacks every AAR dependency and puts its classes (and libs/*.jar) on the class path;
// 2. builds the resources apk with Debian's aapt, keeping the ids of the hand-written R.java, and writes an
//    R class for every library package;
// 3. writes Robolectric's com/android/tools/test_config.properties.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def out = new File(project.build.directory)
def fail = { String message -> throw new IllegalStateException(message) }

// 1. AARs
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}
def mergeJars = { List<File> jars, File into ->
    def seen = [] as Set
    new ZipOutputStream(into.newOutputStream()).withCloseable { zos ->
        jars.each { jar ->
            new ZipFile(jar).withCloseable { z ->
                z.entries().each { ZipEntry e ->
                    if (e.directory || !seen.add(e.name)) return
                    zos.putNextEntry(new ZipEntry(e.name))
                    z.getInputStream(e).withCloseable { zos << it }
                    zos.closeEntry()
                }
            }
        }
    }
}
def libraries = [] // [package, res folder or null]
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(out, "aar/${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    def aarFile = artifact.file.name.endsWith('.aar') ? artifact.file : new File(dir.path + '.aar')
    if (artifact.file.name.endsWith('.aar')) {
        if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(artifact.file, dir)
    }
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort() ?: [])
    def classes = jars[0]
    if (jars.size() > 1) {
        classes = new File(dir, 'merged-classes.jar')
        if (!classes.exists()) mergeJars(jars, classes)
    }
    artifact.file = classes
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.extension = 'jar'
    handler.language = 'java'
    artifact.artifactHandler = handler
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.text.trim()) libraries << [pkg, new File(dir, 'res')]
}

// 2. Resources
def framework = new File(project.properties['framework.res'])
if (!framework.exists()) fail("Missing ${framework}: apt-get install android-framework-res aapt")
def knownAttrs = new File(out, 'framework-attrs.txt')
if (!knownAttrs.exists()) {
    def dump = ['aapt', 'dump', 'resources', framework.path].execute()
    def text = new StringBuilder()
    dump.consumeProcessOutput(text, new StringBuilder())
    dump.waitFor()
    knownAttrs.text = (text =~ /android:attr\/(\w+)/).collect { it[1] }.toSet().join('\n')
}
def known = knownAttrs.readLines() as Set
// Library resources: this aapt (API 29) rejects <id name=""/> and android: attributes it does not know.
def clean = { String text ->
    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, name -> name in known ? all : '' }
    text = text.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, name -> name in known ? all : '' }
    text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, name -> name in known ? all : '' }
}
def sanitize = { File from, File to ->
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def target = new File(to, from.toPath().relativize(f.toPath()).toString())
        target.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) target.setText(clean(f.getText('UTF-8')), 'UTF-8') else target.bytes = f.bytes
    }
}
def rJava = new File(base, 'src/main/java/cn/tortania/app/R.java')
def ids = [:] // "type name" -> id
def type = null
rJava.eachLine { line ->
    def c = line =~ /class (\w+) \{/
    if (c) type = c[0][1]
    def f = line =~ /public static int (\w+) = (0x[0-9a-fA-F]+);/
    if (f) ids["$type ${f[0][1]}".toString()] = f[0][2].toLowerCase()
}
def publicRes = new File(out, 'public-res/values')
publicRes.mkdirs()
new File(publicRes, 'public.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    ids.collect { key, id -> def (t, n) = key.split(' '); "    <public type=\"$t\" name=\"$n\" id=\"$id\"/>" }.join('\n') + '\n</resources>\n'
new File(publicRes, 'ids.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    ids.keySet().findAll { it.startsWith('id ') }.collect { "    <item type=\"id\" name=\"${it.substring(3)}\"/>" }.join('\n') + '\n</resources>\n'

def assets = new File(out, 'assets')
assets.deleteDir()
assets.mkdirs()
def ownAssets = new File(base, 'src/main/assets')
if (ownAssets.exists()) ownAssets.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def target = new File(assets, ownAssets.toPath().relativize(f.toPath()).toString())
    target.parentFile.mkdirs()
    target.bytes = f.bytes
}
// LocalOcr's language data comes from Debian's tesseract-ocr-chi-sim and tesseract-ocr-eng.
['chi_sim', 'eng'].each { language ->
    def data = new File('/usr/share/tesseract-ocr').listFiles()?.collect { new File(it, "tessdata/${language}.traineddata") }?.find { it.exists() }
    if (data == null) fail("Missing ${language}.traineddata: apt-get install tesseract-ocr-chi-sim tesseract-ocr-eng")
    new File(assets, 'tessdata').mkdirs()
    java.nio.file.Files.createSymbolicLink(new File(assets, "tessdata/${language}.traineddata").toPath(), data.toPath())
}

def libRes = new File(out, 'library-res')
def resArgs = ['-S', publicRes.parent, '-S', new File(base, 'src/main/res').path]
libraries.each { pkg, res ->
    if (!res.exists()) return
    def copy = new File(libRes, pkg)
    if (!copy.exists()) { copy.mkdirs(); sanitize(res, copy) }
    resArgs += ['-S', copy.path]
}
// The manifest too may name attributes newer than this aapt (android:dataExtractionRules).
def manifest = new File(out, 'aapt-manifest/AndroidManifest.xml')
manifest.parentFile.mkdirs()
manifest.setText(clean(new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')), 'UTF-8')
def gen = new File(out, 'aapt-gen')
gen.deleteDir()
gen.mkdirs()
def apk = new File(out, 'resources.ap_')
def command = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', framework.path,
               '-A', assets.path, '-F', apk.path, '-J', gen.path, '--output-text-symbols', gen.path] + resArgs
def process = command.execute()
def stdout = new StringBuilder(), stderr = new StringBuilder()
process.consumeProcessOutput(stdout, stderr)
if (process.waitFor() != 0) fail("aapt failed:\n$stdout\n$stderr")

// The ids aapt gave must be those of the hand-written R.java.
def given = [:]
new File(gen, 'R.txt').eachLine { line ->
    def m = line =~ /^int (\w+) (\w+) (0x[0-9a-f]+)$/
    if (m) given["${m[0][1]} ${m[0][2]}".toString()] = m[0][3]
}
def differences = ids.findAll { key, id -> given[key] != id }.collect { key, id -> "$key: R.java $id, aapt ${given[key]}" }
if (differences) fail("Resource ids differ from R.java:\n" + differences.join('\n'))

def generatedR = new File(gen, 'R.java').text
def rOut = new File(out, 'generated-sources/r')
rOut.deleteDir()
libraries.collect { it[0] }.unique().each { pkg ->
    def f = new File(rOut, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = generatedR.replaceFirst(/package cn\.tortania\.app;/, "package ${pkg};")
}

// 3. Robolectric's test config
def config = new File(out, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = new File(base, 'src/main/AndroidManifest.xml').absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = 'cn.tortania.app'
config.withWriter { props.store(it, null) }
