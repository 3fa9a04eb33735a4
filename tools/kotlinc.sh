#!/usr/bin/env bash
# Compiles the Kotlin sources (with the Java ones for reference) by Kotlin 1.7.22's embeddable compiler,
# forked, so that the Android Extensions plugin (kotlinx.android.synthetic views) loads; then puts the
# Kotlin and AAR classes in target/classes for javac.
# Usage (from the pom): bash tools/kotlinc.sh <local maven repository> <app package> <compile class path>
set -euo pipefail
M2=$1 PKG=$2 CP=$3 V=1.7.22
T=target
k=$M2/org/jetbrains/kotlin
kcp=$k/kotlin-compiler-embeddable/$V/kotlin-compiler-embeddable-$V.jar
for a in kotlin-stdlib kotlin-stdlib-common kotlin-script-runtime kotlin-reflect kotlin-daemon-embeddable; do kcp=$kcp:$k/$a/$V/$a-$V.jar; done
kcp=$kcp:$M2/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M2/org/jetbrains/annotations/13.0/annotations-13.0.jar
rm -rf $T/kotlin-classes; mkdir -p $T/kotlin-classes $T/classes
if [[ -n $(find $T/src-main -name '*.kt' | head -1) ]]; then
  java -Xss8m -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 11 -nowarn \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn -Xplugin=$k/kotlin-android-extensions/$V/kotlin-android-extensions-$V.jar \
    -P plugin:org.jetbrains.kotlin.android:package=$PKG \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -classpath "$T/aar-classes:$CP" -d $T/kotlin-classes $T/src-main $T/generated-sources/r
fi
cp -r $T/aar-classes/. $T/kotlin-classes/. $T/classes/
