#!/usr/bin/env bash
# Builds the plug-in and starts the Eclipse IDE workbench with it installed, on the workspace folder
# given, on $DISPLAY. The host's bundles are the pom's provided dependencies.
set -eu
cd "$(dirname "$0")"
ws=$(realpath -m "${1:?usage: eclipse.sh WORKSPACE}")
host=target/host b=target/batik conf=target/config
rm -rf $host $b $conf
mvn -B -q package -DskipTests dependency:copy-dependencies -DincludeScope=compile -DoutputDirectory=$host
cp target/com.talratro.iib.toolkit.quickimport-*.jar $host/
# Batik has no OSGi manifest: its jars are merged into the one bundle org.apache.batik.css.
batik=$(ls $host/batik-css-*.jar | sed 's/.*-//; s/\.jar$//')
for j in $host/{batik-,xmlgraphics-commons,xml-apis-ext}*.jar; do unzip -qo $j -x META-INF/MANIFEST.MF -d $b; rm $j; done
packages=$(cd $b && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g; s|^org\.w3c\..*|&;version=1.3.0|')
printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: %s\nDynamicImport-Package: *\nExport-Package: %s\n' \
	"$batik" "$(echo "$packages" | paste -sd, | sed 's/,/,\n /g')" >target/batik.mf
"$JAVA_HOME/bin/jar" cfm $host/org.apache.batik.css.jar target/batik.mf -C $b .
bundles=
for j in $host/*.jar; do
	unzip -p $j META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' || continue
	case ${j#$host/} in
	org.eclipse.osgi-[0-9]* | org.eclipse.equinox.launcher-*) continue ;;
	org.eclipse.equinox.common-[0-9]* | org.apache.felix.scr-* | org.eclipse.equinox.event-*) start=@2:start ;;
	org.eclipse.core.runtime-[0-9]*) start=@start ;;
	*) start= ;;
	esac
	bundles+=reference:file:$PWD/$j$start,
done
mkdir $conf
cat >$conf/config.ini <<INI
osgi.bundles=${bundles%,}
osgi.bundles.defaultStartLevel=4
org.osgi.framework.system.capabilities.extra=osgi.extender;osgi.extender=osgi.serviceloader.processor;version:Version=1.0,osgi.serviceloader;osgi.serviceloader=com.github.weisj.jsvg.logging.LogManager
INI
exec "$JAVA_HOME/bin/java" -Dosgi.framework=file:$PWD/$(ls $host/org.eclipse.osgi-[0-9]*.jar) -jar $host/org.eclipse.equinox.launcher-*.jar \
	-configuration $conf -data "$ws" -application org.eclipse.ui.ide.workbench -consoleLog
