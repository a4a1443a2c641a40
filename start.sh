#!/bin/bash
# Starts the app on this machine: Robolectric plays the device (stubs/com/altero/pugpig/host/AppHost.java).
# Usage: ./start.sh [link] [seconds] [offline]   e.g. ./start.sh pugpig://scrapbook 20
set -e
cd "$(dirname "$0")"
mvn -q test-compile
mvn -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
  "-Dexec.args=-Dpugpig.link=${1:-} -Dpugpig.seconds=${2:-15} -Dpugpig.offline=${3:-false} -Dpugpig.png=target/screen.png -cp %classpath:target/aar/monitor/classes.jar com.altero.pugpig.host.AppHost"
