#!/bin/sh
# Builds the plug-in and the stand-in agent, then runs example/Main under the agent.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/example.cp
CP=$(cat target/example.cp)
mkdir -p target/example
javac --release 8 -cp "$CP:target/weaving-logback-agent.jar" -d target/example example/Main.java
java -javaagent:target/weaving-logback-agent.jar=target/weaving-logback.jar -Dvalvadex.config=example/valvadex.conf \
    -Dlogback.configurationFile=example/logback.xml -cp "target/example:$CP" Main
