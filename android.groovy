// Run by gmavenplus at generate-sources. Maven knows nothing of AARs, so this unpacks each one,
// puts its classes.jar on the class path, merges the library manifests (and the stand-ins' in
// stubs/) into the app's, links all resources with aapt into R classes and a resource APK, and
// tells Robolectric where that APK and manifest are.
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.w3c.dom.Element

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def factory = DocumentBuilderFactory.newInstance()
factory.namespaceAware = true
def parse = { File file -> factory.newDocumentBuilder().parse(file).documentElement }
def children = { Element parent -> (0..<parent.childNodes.length).collect { parent.childNodes.item(it) }.findAll { it instanceof Element } }

def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    if (!dir.exists()) {
        def zip = new ZipFile(artifact.file)
        zip.entries().findAll { !it.directory }.each { entry ->
            def out = new File(dir, entry.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(entry).bytes
        }
        zip.close()
        // aapt v1 reads no <id name="…"/>, which aapt2 writes into some libraries' values.
        new File(dir, 'res').listFiles()?.findAll { it.name.startsWith('values') }?.each { values ->
            values.eachFile { it.text = it.text.replace('<id name=', '<item type="id" name=') }
        }
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = jarHandler
    if (artifact.scope != 'test') libraries << dir
}

// The manifest merge: each library's application components (none declares anything else) join the app's.
def manifest = parse(new File(base, 'src/main/AndroidManifest.xml'))
def application = children(manifest).find { it.tagName == 'application' }
(libraries.collect { new File(it, 'AndroidManifest.xml') } + new File(base, 'stubs/AndroidManifest.xml')).each { file ->
    children(parse(file)).findAll { it.tagName == 'application' }.each { library ->
        children(library).each { application.appendChild(manifest.ownerDocument.importNode(it, true)) }
    }
}
def merged = new File(target, 'aar/AndroidManifest.xml')
TransformerFactory.newInstance().newTransformer().transform(new DOMSource(manifest.ownerDocument), new StreamResult(merged))

// R classes for the app and for every library whose classes read their own R, all with the app's ids.
def resourceDirs = [new File(base, 'src/main/res')] + libraries.collect { new File(it, 'res') }.findAll { it.exists() }
def extraPackages = libraries.findAll { new File(it, 'R.txt').with { r -> r.exists() && r.length() > 0 } }
        .collect { parse(new File(it, 'AndroidManifest.xml')).getAttribute('package') }
def generated = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def assets = new File(target, 'aar/assets')
generated.mkdirs()
assets.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged.path,
               '-I', project.properties['framework.res'], '-J', generated.path, '-F', apk.path] +
        resourceDirs.collectMany { ['-S', it.path] } + ['--extra-packages', extraPackages.join(':')]
def aapt = command.execute()
def errors = new StringBuilder()
aapt.waitForProcessOutput(new StringBuilder(), errors)
if (aapt.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$errors")

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${merged.path}
android_resource_apk=${apk.path}
android_merged_assets=${assets.path}
android_custom_package=${manifest.getAttribute('package')}
"""
