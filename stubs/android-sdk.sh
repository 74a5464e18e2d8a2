#!/usr/bin/env bash
# Stand-in Android SDK (no SDK is served here): Debian's build-tools 29.0.3 and a platforms/android-28
# whose android.jar holds the JDK's own java.* classes, set to class version 52 for ProGuard, with the
# manifest and resources of Debian's framework-res.apk. Usage: bash stubs/android-sdk.sh [DIR]
set -e
sdk=${1:-$(cd "$(dirname "$0")" && pwd)/build/android-sdk}
[ -f "$sdk/platforms/android-28/android.jar" ] && exit 0
platform=$sdk/platforms/android-28 work=$(mktemp -d)
mkdir -p "$sdk/build-tools" "$platform"
ln -sfn /usr/lib/android-sdk/build-tools/29.0.3 "$sdk/build-tools/29.0.3"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jmod extract --dir "$work/jmod" "$java_home/jmods/java.base.jmod"
mkdir "$work/jar" && mv "$work/jmod/classes/java" "$work/jar/"
find "$work/jar" -name '*.class' -print0 | xargs -0 -n 500 python3 -c '
import sys
for p in sys.argv[1:]:
    with open(p, "r+b") as f: f.seek(6); f.write(b"\0\x34")'
(cd "$work/jar" && unzip -q /usr/share/android-framework-res/framework-res.apk AndroidManifest.xml resources.arsc \
  && jar cf "$platform/android.jar" .)
printf 'Pkg.Revision=1\nPlatform.Version=9\nAndroidVersion.ApiLevel=28\n' > "$platform/source.properties"
printf 'ro.build.version.sdk=28\nro.build.version.release=9\n' > "$platform/build.prop"
rm -rf "$work"
