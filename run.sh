#!/bin/sh
# Starts any program of the project by its class name: ./run.sh CLASS [ARGS...]
# ./run.sh ij.ImageJ starts ImageJ with the project's plug-ins in its Plugins menu.
# Build first with: mvn package -DskipTests  (or the README's build-and-test command).
here=$(cd "$(dirname "$0")" && pwd)
jar="$here/target/xjava-1.0.jar"
cp="$jar:$(cat "$here/target/classpath.txt")"
opts=""
# Debian's Java3D (libjava3d-java, libjava3d-jni) goes first: its jars and natives render here.
if [ -f /usr/share/java/j3dcore.jar ]; then
  cp="/usr/share/java/j3dcore.jar:/usr/share/java/j3dutils.jar:/usr/share/java/vecmath.jar:$cp"
  opts="-Djava.library.path=/usr/lib/jni --add-exports java.desktop/sun.awt=ALL-UNNAMED"
fi
if [ "$1" = "ij.ImageJ" ]; then
  # ImageJ reads plugins.config from the jars in its plugins folder.
  mkdir -p "$here/target/imagej/plugins"
  ln -sf "$jar" "$here/target/imagej/plugins/xjava_.jar"
  opts="$opts -Dplugins.dir=$here/target/imagej"
fi
exec java $opts -cp "$cp" "$@"
