#!/usr/bin/env bash
# Stand-in for the project's update site: lays out the update files in target/site and serves
# them on localhost:PORT (default 8080) with a plain static file server, until stopped.
# Usage: bash stubs/site.sh [PORT]
set -eu
port=${1:-8080}
root=$(cd "$(dirname "$0")/.." && pwd)
site=$root/target/site

[ -f "$root/target/starter.jar" ] || (cd "$root" && mvn -B -q package -DskipTests)

rm -rf "$site"
mkdir -p "$site/launcher" "$site/client" "$site/java/bin"
cp "$root/target/starter.jar" "$site/starter.jar"

# launcher.jar: the stand-in for the main launcher.
javac --release 8 -d "$site/launcher" "$root/stubs/launcher/Launcher.java"
jar cfe "$site/launcher.jar" Launcher -C "$site/launcher" .

# client.zip: a small client archive.
echo "Example client file." > "$site/client/readme.txt"
jar cfM "$site/client.zip" -C "$site/client" .

# java.zip: a stand-in Java runtime archive, bin/java.exe being a placeholder file.
echo "Placeholder for a Java runtime." > "$site/java/bin/java.exe"
jar cfM "$site/java.zip" -C "$site/java" .

cd "$site"
exec python3 -m http.server "$port" --bind 127.0.0.1
