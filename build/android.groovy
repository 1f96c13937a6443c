// build/android.groovy: run by gmavenplus-plugin in phase generate-sources (`project`, `session`, `log`
// are bound by the plugin). It makes a plain Maven build (packaging jar) compile and test an Android app:
// 0. resolves the dependency graph itself: direct dependencies that carry a *:* exclusion (so that Maven's
//    own resolver never sees their POMs' type-less AAR mentions) are expanded again; every library whose
//    POM says <packaging>aar</packaging> is treated as an AAR; transitive-only libraries take the highest
//    version asked for (as Gradle does), direct ones and <dependencyManagement> entries keep theirs
// 1. unpacks every AAR to target/aar/<groupId>/<artifactId>-<version>/ (and rewrites three aapt2-only
//    resource idioms so aapt v1 accepts them)
// 2. points each AAR artifact at its classes.jar (or a folder merging classes.jar and libs/*.jar) with a
//    handler that puts it on the class path, so javac, kotlinc and surefire see it
// 3. runs aapt (v1) on src/main/res + every AAR's res/ against framework-res.apk (API 29): R.java for the
//    app package and every library package into target/generated-sources/r (added as a source root), and
//    the resource apk target/robolectric/resources.ap_
// 4. writes com/android/tools/test_config.properties into target/test-classes for Robolectric
// 5. rewrites kotlin-android-extensions for kotlin-maven-plugin (kotlinx.android.synthetic)
// Output for humans: target/android-dependencies.txt, target/robolectric/aapt-command.txt
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import org.apache.maven.RepositoryUtils
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyGraphTransformer
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.resolution.DependencyRequest

def basedir = project.basedir
def target = new File(project.build.directory)
def props = project.properties
def frameworkRes = props.getProperty('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')
def aaptExe = props.getProperty('aapt.executable', 'aapt')
def manifest = new File(basedir, props.getProperty('android.manifest', 'src/main/AndroidManifest.xml'))
def appRes = new File(basedir, 'src/main/res')
def appAssets = new File(basedir, 'src/main/assets')

def unzip = { File zip, File dest, Closure filter ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            if (!filter(e.name)) return
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
        }
    }
}


// ---- source roots: stubs/lib joins the main build, stubs/run the test build
project.addCompileSourceRoot(new File(basedir, 'stubs/lib').absolutePath)
project.addTestCompileSourceRoot(new File(basedir, 'stubs/run').absolutePath)

// ---- 0. dependency resolution ----------------------------------------------------------------
def repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def typeRegistry = repoSession.artifactTypeRegistry
def localRepoDir = repoSession.localRepository.basedir
def packagingCache = [:]
def packagingOf = { org.eclipse.aether.artifact.Artifact art ->
    def key = "${art.groupId}:${art.artifactId}:${art.baseVersion}"
    if (!packagingCache.containsKey(key)) {
        def pom = new org.eclipse.aether.artifact.DefaultArtifact(art.groupId, art.artifactId, '', 'pom', art.baseVersion)
        File f = new File(localRepoDir, repoSession.localRepositoryManager.getPathForLocalArtifact(pom))
        String pk = 'jar'
        if (f.exists()) {
            def txt = f.getText('UTF-8').replaceAll(/(?s)<dependencies>.*/, '').replaceAll(/(?s)<parent>.*?<\/parent>/, '')
            def m = (txt =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/)
            if (m.find()) pk = m.group(1)
        }
        packagingCache[key] = pk
    }
    packagingCache[key]
}
def edges = []         // [parent "g:a:v" (null for the project), child "g:a", version the parent asks for]
def normalizer = { DependencyNode root, ctx ->
    def all = []
    def seen = new IdentityHashMap()
    def walk
    walk = { DependencyNode n -> if (seen.put(n, true) == null) { all << n; n.children.each { walk(it) } } }
    walk(root)
    // a library is an AAR if any mention says so or its POM has <packaging>aar</packaging>
    // (a POM that is not served leaves packaging unknown: another mention then decides)
    def aarKeys = new HashSet()
    all.each { n ->
        def art = n.artifact
        if (art == null || n.dependency == null || art.classifier) return
        if (art.extension == 'aar' || (art.extension == 'jar' && packagingOf(art) == 'aar')) aarKeys << ("${art.groupId}:${art.artifactId}" as String)
    }
    all.each { n ->
        def art = n.artifact
        if (art == null || n.dependency == null) return
        if (art.extension == 'jar' && !art.classifier && aarKeys.contains(("${art.groupId}:${art.artifactId}" as String))) {
            def aprops = new HashMap(art.properties); aprops.put('type', 'aar')
            n.artifact = new org.eclipse.aether.artifact.DefaultArtifact(art.groupId, art.artifactId, '', 'aar', art.version, aprops, (File) null)
        }
    }
    edges.clear()
    all.each { p ->
        String pk = (p.is(root) || p.artifact == null) ? null : ("${p.artifact.groupId}:${p.artifact.artifactId}:${p.artifact.version}" as String)
        p.children.each { c ->
            if (c.artifact == null) return
            String v = (c.data['premanaged.version'] ?: c.artifact.version) as String
            edges << [pk, ("${c.artifact.groupId}:${c.artifact.artifactId}" as String), v]
        }
    }
    root
} as DependencyGraphTransformer

def isWildcard = { ex -> ex.groupId == '*' && ex.artifactId == '*' }
def cv = { String v -> new org.apache.maven.artifact.versioning.ComparableVersion(v) }
def addManaged = { CollectRequest req, org.eclipse.aether.graph.Dependency dep ->
    req.addManagedDependency(dep)
    // a library named without <type> in some POM is looked up as "jar": manage that spelling too
    def a0 = dep.artifact
    def twinExt = a0.extension == 'aar' ? 'jar' : (a0.extension == 'jar' ? 'aar' : null)
    if (twinExt && !a0.classifier)
        req.addManagedDependency(dep.setArtifact(new org.eclipse.aether.artifact.DefaultArtifact(a0.groupId, a0.artifactId, '', twinExt, a0.version)))
}
def pinned = new HashSet()   // direct dependencies and <dependencyManagement> entries keep their version
project.dependencies.each { pinned << ("${it.groupId}:${it.artifactId}" as String) }
(project.dependencyManagement?.dependencies ?: []).each { pinned << ("${it.groupId}:${it.artifactId}" as String) }
def raised = [:]             // transitive-only libraries raised to the highest version asked for (as Gradle does)
def newCollect = {
    def req = new CollectRequest()
    req.rootArtifact = RepositoryUtils.toArtifact(project.artifact)
    req.repositories = project.remoteProjectRepositories
    project.dependencies.each { d ->
        def dep = RepositoryUtils.toDependency(d, typeRegistry)
        req.addDependency(dep.setExclusions(dep.exclusions.findAll { !isWildcard(it) }))
    }
    (project.dependencyManagement?.dependencies ?: []).each { d -> addManaged(req, RepositoryUtils.toDependency(d, typeRegistry)) }
    raised.each { ga, v ->
        def (g, a) = ga.split(':')
        addManaged(req, new org.eclipse.aether.graph.Dependency(new org.eclipse.aether.artifact.DefaultArtifact(g, a, '', 'jar', v), null))
    }
    req
}
def s = new DefaultRepositorySystemSession(repoSession)
s.setConfigProperty('aether.dependencyManager.verbose', 'true')   // keeps premanaged.version on nodes
def mavenTransformer = repoSession.dependencyGraphTransformer
s.dependencyGraphTransformer = { root, ctx -> mavenTransformer.transformGraph(normalizer.transformGraph(root, ctx), ctx) } as DependencyGraphTransformer
def highestWins = props.getProperty('android.versionConflicts', 'highest') == 'highest'
def highestAsked = { DependencyNode root ->
    // versions that won this round; only requests made by winners (or by the project) count
    def winners = new HashSet()
    def seen = new IdentityHashMap()
    def w
    w = { DependencyNode n -> if (seen.put(n, true) == null) { if (n.artifact) winners << ("${n.artifact.groupId}:${n.artifact.artifactId}:${n.artifact.version}" as String); n.children.each { w(it) } } }
    w(root)
    def hi = [:]
    edges.each { e ->
        if (e[0] != null && !winners.contains(e[0])) return
        if (!hi[e[1]] || cv(e[2]) > cv(hi[e[1]])) hi[e[1]] = e[2]
    }
    [hi, winners]
}
if (highestWins) {
    for (int round = 1; round <= 8; round++) {
        def root = repoSystem.collectDependencies(s, newCollect()).root
        def (hi, winners) = highestAsked(root)
        boolean changed = false
        hi.each { ga, v ->
            if (pinned.contains(ga) || (v as String).contains('[') || (v as String).contains('(')) return
            if (!raised[ga] || cv(v) > cv(raised[ga])) { raised[ga] = v; changed = true }
        }
        if (!changed) break
    }
}
def depResult
try {
    depResult = repoSystem.resolveDependencies(s, new DependencyRequest(newCollect(), null))
} catch (org.eclipse.aether.resolution.DependencyResolutionException e) {
    def missing = e.result?.artifactResults?.findAll { !it.resolved }?.collect { it.request.artifact.toString() }
    throw new IllegalStateException("android dependency resolution failed; missing: ${missing}", e)
}
def resolved = new LinkedHashSet()
RepositoryUtils.toArtifacts(resolved, depResult.root.children, [project.artifact.id], null)
project.setResolvedArtifacts(resolved)
new File(target, 'android-dependencies.txt').with { f ->
    f.parentFile.mkdirs()
    f.text = resolved.collect { "${it.groupId}:${it.artifactId}:${it.type}:${it.version}:${it.scope}" }.sort().join('\n') + '\n'
}
// name the libraries that end below a version asked for by a library that is in the build
def (hiFinal, winFinal) = highestAsked(depResult.root)
resolved.each { a ->
    def want = hiFinal[("${a.groupId}:${a.artifactId}" as String)]
    if (want && !want.contains('[') && !want.contains('(') && cv(want) > cv(a.version))
        log.warn("android: ${a.groupId}:${a.artifactId} resolved to ${a.version}, but ${want} is asked for (pinned here by a direct dependency or <dependencyManagement>)")
}

// ---- 1./2. AARs --------------------------------------------------------------------------------
// AAR resources are compiled by aapt2 upstream; aapt v1 is stricter. Three rewrites keep the meaning:
//  - <attr name="android:x" format="..."/> inside declare-styleable re-declares a framework attribute
//    ("Attribute android:x has already been defined"): drop the format
//  - <id name="x"/> is aapt2-only shorthand ("Found tag id where item is expected"): <item type="id" name="x"/>
//  - "@id/x" used before its "@+id/x" in a layout ("No resource found that matches the given name"): "@+id/x"
def sanitizeRes = { File res ->
    if (!res.isDirectory()) return
    res.eachDir { File d ->
        boolean values = d.name == 'values' || d.name.startsWith('values-')
        d.eachFileMatch(~/.*\.xml/) { File f ->
            String t = f.getText('UTF-8'), o = t
            if (values) {
                t = t.replaceAll(/<attr\b([^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]+")/, '<attr$1$2')
                t = t.replaceAll(/<attr\b([^>]*?\bname="android:[^"]+"[^>]*?)\s+format="[^"]*"/, '<attr$1')
                t = t.replaceAll(/<id(\s+name="[^"]+")\s*\/>/, '<item type="id"$1/>')
                t = t.replaceAll(/<id(\s+name="[^"]+")\s*>\s*<\/id>/, '<item type="id"$1/>')
            } else {
                t = t.replace('"@id/', '"@+id/')
            }
            if (t != o) f.write(t, 'UTF-8')
        }
    }
}

def jarHandler = new DefaultArtifactHandler('aar')
jarHandler.extension = 'aar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

def resDirs = []
def assetDirs = []
def packages = new LinkedHashSet<String>()
def aarCount = 0
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    aarCount++
    File aar = a.file
    File dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.text != aar.absolutePath + ' ' + aar.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(aar, dir) { String n -> true }
        sanitizeRes(new File(dir, 'res'))
        stamp.text = aar.absolutePath + ' ' + aar.lastModified()
    }
    File classes = new File(dir, 'classes.jar')
    File[] libs = new File(dir, 'libs').listFiles({ File f -> f.name.endsWith('.jar') } as FileFilter) ?: new File[0]
    File cp = classes
    if (libs.length > 0) {                      // classes.jar + libs/*.jar merged into one folder
        cp = new File(dir, 'merged-classes')
        File mstamp = new File(dir, '.merged')
        if (!mstamp.exists()) {
            cp.deleteDir(); cp.mkdirs()
            ([classes] + libs.toList()).findAll { it.exists() }.each { j -> unzip(j, cp) { String n -> !n.startsWith('META-INF/') || n.startsWith('META-INF/services/') } }
            mstamp.text = 'ok'
        }
    }
    if (!classes.exists() && libs.length == 0) {   // an AAR without code: an empty folder keeps the class path valid
        cp = new File(dir, 'no-classes'); cp.mkdirs()
    }
    a.file = cp
    a.artifactHandler = jarHandler
    if (a.scope == 'test') return               // test-only AARs (androidx.test:monitor): class path only
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    File assets = new File(dir, 'assets')
    if (assets.isDirectory() && assets.list().length > 0) assetDirs << assets
    File man = new File(dir, 'AndroidManifest.xml')
    if (man.exists()) {
        def m = (man.getText('UTF-8') =~ /(?s)<manifest[^>]*?\bpackage\s*=\s*"([^"]+)"/)
        if (m.find()) packages << m.group(1)
    }
}

// ---- 3. aapt ------------------------------------------------------------------------------------
def appPackage = (manifest.getText('UTF-8') =~ /(?s)<manifest[^>]*?\bpackage\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
packages.remove(appPackage)

File rDir = new File(target, 'generated-sources/r')
File apk = new File(target, 'robolectric/resources.ap_')
rDir.mkdirs(); apk.parentFile.mkdirs()

def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.absolutePath,
           '-I', frameworkRes,
           '-J', rDir.absolutePath,
           '-F', apk.absolutePath]
if (appRes.isDirectory()) cmd += ['-S', appRes.absolutePath]
resDirs.each { cmd += ['-S', it.absolutePath] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.absolutePath]
assetDirs.each { cmd += ['-A', it.absolutePath] }
if (!packages.isEmpty()) cmd += ['--extra-packages', packages.join(':')]

log.info("android: ${aarCount} AARs, ${resDirs.size()} res folders, R for ${appPackage} + ${packages.size()} library packages")
File aaptLog = new File(target, 'robolectric/aapt-command.txt')
aaptLog.text = cmd.join(' \\\n  ') + '\n'
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.getText('UTF-8')
int rc = proc.waitFor()
if (out.trim()) log.info(out.trim())
if (rc != 0) throw new IllegalStateException("aapt failed (exit ${rc}); command in ${aaptLog}")

project.addCompileSourceRoot(rDir.absolutePath)

// ---- 4. Robolectric -----------------------------------------------------------------------------
File testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
def p = new Properties()
p.setProperty('android_merged_manifest', manifest.absolutePath)
p.setProperty('android_resource_apk', apk.absolutePath)
p.setProperty('android_custom_package', appPackage)
testConfig.withWriter('UTF-8') { w -> p.store(w, 'written by build/android.groovy') }

// ---- 5. kotlin-android-extensions (synthetic view accessors) for kotlin-maven-plugin -------------
// The published plugin jar is built for kotlin-compiler-embeddable (com.intellij relocated to
// org.jetbrains.kotlin.com.intellij); kotlin-maven-plugin runs the plain kotlin-compiler. Rewrite the
// relocated names back in every class file's constant pool so -Xplugin can load it.
String kotlinVersion = props.getProperty('kotlin.version')
File unshaded = new File(target, 'kotlin-plugins/kotlin-android-extensions.jar')
if (kotlinVersion && props.getProperty('kotlin.synthetic', 'true') == 'true' && !unshaded.exists()) {
    def req = new org.eclipse.aether.resolution.ArtifactRequest(
        new org.eclipse.aether.artifact.DefaultArtifact("org.jetbrains.kotlin:kotlin-android-extensions:${kotlinVersion}"),
        project.remotePluginRepositories, null)
    File shaded = repoSystem.resolveArtifact(repoSession, req).artifact.file
    byte[] from1 = 'org/jetbrains/kotlin/com/intellij/'.getBytes('US-ASCII'), to1 = 'com/intellij/'.getBytes('US-ASCII')
    byte[] from2 = 'org.jetbrains.kotlin.com.intellij.'.getBytes('US-ASCII'), to2 = 'com.intellij.'.getBytes('US-ASCII')
    def replaceAll = { byte[] b, byte[] f, byte[] t ->
        def buf = new ByteArrayOutputStream(b.length)
        int i = 0
        outer:
        while (i < b.length) {
            if (i + f.length <= b.length) {
                boolean m = true
                for (int k = 0; k < f.length; k++) if (b[i + k] != f[k]) { m = false; break }
                if (m) { buf.write(t, 0, t.length); i += f.length; continue outer }
            }
            buf.write(b[i]); i++
        }
        buf.toByteArray()
    }
    def unshadeClass = { byte[] c ->
        def ins = new DataInputStream(new ByteArrayInputStream(c))
        def bout = new ByteArrayOutputStream(c.length + 256)
        def dos = new DataOutputStream(bout)
        dos.writeInt(ins.readInt()); dos.writeShort(ins.readUnsignedShort()); dos.writeShort(ins.readUnsignedShort())
        int n = ins.readUnsignedShort(); dos.writeShort(n)
        for (int i = 1; i < n; i++) {
            int tag = ins.readUnsignedByte(); dos.writeByte(tag)
            switch (tag) {
                case 1:
                    byte[] u = new byte[ins.readUnsignedShort()]; ins.readFully(u)
                    u = replaceAll(replaceAll(u, from1, to1), from2, to2)
                    dos.writeShort(u.length); dos.write(u); break
                case 3: case 4: dos.writeInt(ins.readInt()); break
                case 5: case 6: dos.writeLong(ins.readLong()); i++; break
                case 7: case 8: case 16: case 19: case 20: dos.writeShort(ins.readUnsignedShort()); break
                case 9: case 10: case 11: case 12: case 17: case 18: dos.writeInt(ins.readInt()); break
                case 15: dos.writeByte(ins.readUnsignedByte()); dos.writeShort(ins.readUnsignedShort()); break
                default: throw new IllegalStateException("constant pool tag ${tag}")
            }
        }
        dos.write(ins.bytes)
        bout.toByteArray()
    }
    unshaded.parentFile.mkdirs()
    File tmp = new File(unshaded.path + '.tmp')
    new java.util.zip.ZipOutputStream(new FileOutputStream(tmp)).withCloseable { zos ->
        new ZipFile(shaded).withCloseable { zf ->
            zf.entries().each { e ->
                zos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                if (!e.directory) {
                    byte[] b = zf.getInputStream(e).bytes
                    zos.write(e.name.endsWith('.class') ? unshadeClass(b) : b)
                }
                zos.closeEntry()
            }
        }
    }
    tmp.renameTo(unshaded)
    log.info("android: kotlin-android-extensions ${kotlinVersion} rewritten for kotlin-maven-plugin: ${unshaded}")
}
