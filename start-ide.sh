#!/bin/bash
# Starts the real Eclipse IDE, assembled from the bundles that `mvn package` copied into
# target/plugins, with the built plug-in installed.
# Usage: start-ide.sh WORKSPACE [USER_HOME [CONFIGURATION_DIR]]
# The configuration area must be new for each start (default: a fresh temporary one); p2's data
# area is the folder p2 beside it.
set -e
cd "$(dirname "$0")/target"
WS=$(realpath -m "$1")
USER_HOME=$(realpath -m "${2:-$HOME}")
CONFIG=$(realpath -m "${3:-$(mktemp -d)/configuration}")
WRAPPED=$PWD/eclipse/wrapped
mkdir -p "$CONFIG" "$WRAPPED"

# Jars that bundles require by name but that carry no OSGi manifest of their own (or, for jxpath,
# one that imports absent packages): each gets its Orbit symbolic name.
declare -A NAMES=([batik-css]=org.apache.batik.css [batik-util]=org.apache.batik.util
	[batik-i18n]=org.apache.batik.i18n [batik-constants]=org.apache.batik.constants
	[batik-shared-resources]=org.apache.batik.shared.resources [xmlgraphics-commons]=org.apache.xmlgraphics
	[xml-apis-ext]=org.w3c.css.sac [commonmark]=org.commonmark [commonmark-ext-gfm-tables]=org.commonmark-gfm-tables
	[ant]=org.apache.ant [ant-launcher]=org.apache.ant.launcher [lucene-core]=org.apache.lucene.core
	[lucene-analysis-common]=org.apache.lucene.analysis-common [lucene-analysis-smartcn]=org.apache.lucene.analysis-smartcn
	[commons-logging]=org.apache.commons.logging [commons-jxpath]=org.apache.commons.jxpath
	[junit]=org.junit [hamcrest-core]=org.hamcrest.core)

BUNDLES=""
for jar in "$PWD"/plugins/*.jar "$PWD"/com.fenreren.microej.mpp-*.jar; do
	file=$(basename "$jar" .jar)
	artifact=${file%-[0-9]*}
	case $artifact in org.eclipse.osgi|org.eclipse.equinox.launcher|org.eclipse.jdt.launching.macosx) continue ;; esac
	name=${NAMES[$artifact]}
	if [ -n "$name" ]; then
		if [ ! -f "$WRAPPED/$file.jar" ]; then
			version=$(echo "${file##*-}" | grep -o '[0-9]\+' | head -3 | paste -sd.)
			while [ $(echo "$version" | tr -cd . | wc -c) -lt 2 ]; do version=$version.0; done
			tmp=$(mktemp -d)
			(cd "$tmp" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF META-INF/*.SF META-INF/*.RSA META-INF/*.DSA)
			exports=$(cd "$tmp" && find . -name '*.class' -printf '%h\n' | sort -u | sed "s#^\./##; s#/#.#g; s#.*# &;version=\"$version\",#")
			printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\n%s\n' \
				"$name" "$version" "${exports:+Export-Package:${exports%,}}" > "$tmp.mf"
			jar cfm "$WRAPPED/$file.jar" "$tmp.mf" -C "$tmp" .
			rm -rf "$tmp" "$tmp.mf"
		fi
		jar=$WRAPPED/$file.jar
	fi
	case $artifact in
		org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) jar="$jar@2:start" ;;
		org.eclipse.core.runtime) jar="$jar@start" ;;
	esac
	BUNDLES="$BUNDLES${BUNDLES:+,}reference:file:$jar"
done

cat > "$CONFIG/config.ini" <<END
osgi.bundles=$BUNDLES
osgi.bundles.defaultStartLevel=4
eclipse.product=org.eclipse.platform.ide
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.p2.data.area=@config.dir/../p2
eclipse.p2.profile=SDKProfile
END

exec java -Duser.home="$USER_HOME" -Dosgi.framework=file:"$(echo "$PWD"/plugins/org.eclipse.osgi-[0-9]*.jar)" \
	-jar "$(echo "$PWD"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)" \
	-install "$PWD/eclipse" -configuration "$CONFIG" -data "$WS"
