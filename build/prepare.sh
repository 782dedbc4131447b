#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes), and runs aapt to make R and
# the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
for aar in $t/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$t/aar/$name
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
	fi
	case "$name" in
		*.appcompat-v7-*|*.support-compat-*|*.coordinatorlayout-*|*.recyclerview-v7-*) res+=(-S "$dir/res") ;;
	esac
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M AndroidManifest.xml \
	-S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview \
	-F $t/clicker.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/AndroidManifest.xml
android_resource_apk=$PWD/$t/clicker.ap_
android_custom_package=com.zallezo.clicker
EOF
