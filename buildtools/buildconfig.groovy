// Writes com.weltaro.routine.BuildConfig (target/generated-sources/buildconfig) from an optional
// local.properties at the project root; run by gmavenplus-plugin in generate-sources.
//   azure.openai.endpoint, azure.openai.key, azure.openai.deployment: the Azure OpenAI chat-completions
//   deployment that the intent reasoner and the chat call; update.apk.url: the APK that AppUpdater checks.
// A missing key keeps the default below. The fields are not final, so tests can point them at stubs/.
def local = new Properties()
File file = new File(project.basedir, 'local.properties')
if (file.isFile()) file.withInputStream { local.load(it) }
def fields = [
    AZURE_OPENAI_ENDPOINT  : local.getProperty('azure.openai.endpoint', 'https://demo-endpoint.example'),
    AZURE_OPENAI_KEY       : local.getProperty('azure.openai.key', ''),
    AZURE_OPENAI_DEPLOYMENT: local.getProperty('azure.openai.deployment', ''),
    UPDATE_APK_URL         : local.getProperty('update.apk.url', 'https://downloads.example/apk-share/routine-agent-latest.apk'),
]
def quote = { String s -> '"' + s.replace('\\', '\\\\').replace('"', '\\"') + '"' }
File dir = new File(project.build.directory, 'generated-sources/buildconfig')
File out = new File(dir, 'com/weltaro/routine/BuildConfig.java')
out.parentFile.mkdirs()
String text = "package com.weltaro.routine;\n\n/** Generated from local.properties by buildtools/buildconfig.groovy. */\npublic final class BuildConfig {\n" +
    fields.collect { k, v -> "    public static String $k = ${quote(v)};\n" }.join('') +
    "\n    private BuildConfig() {}\n}\n"
if (!out.exists() || out.text != text) out.text = text
project.addCompileSourceRoot(dir.path)
