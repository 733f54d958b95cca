#!/bin/sh
# Starts the example server (builds first if needed); type commands such as: wwphysics sample 0 64 0
set -e
cd "$(dirname "$0")"
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME
[ -f example/target/classpath.txt ] || mvn -q install -DskipTests
exec "$JAVA_HOME/bin/java" -javaagent:stubs/target/waterworks-stubs-1.0.0.jar \
    -cp "example/target/classes:$(cat example/target/classpath.txt)" dev.belsatra.waterworks.example.ExampleServer "$@"
