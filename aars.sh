#!/bin/sh
# Unpacks the AARs' classes into target/classes; makes React Native's R class from its R.txt.
set -e
cd target/aar
[ -f react-native-0.59.10.aar ] || {
    npm pack -q react-native@0.59.10 >/dev/null
    tar xzf react-native-0.59.10.tgz --strip-components=7 package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar
}
for aar in *.aar; do
    unzip -q -o -p "$aar" classes.jar > classes.jar
    unzip -q -o classes.jar -d ../classes
done
unzip -q -o -p react-native-0.59.10.aar R.txt | awk '
    BEGIN { print "package com.facebook.react; public final class R {" }
    $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
    { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); print "public static " $1 " " $3 " = " value ";" }
    END { print "}}" }' > R.java
javac -d ../classes R.java
