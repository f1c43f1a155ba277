#!/bin/sh
# Builds liboctopus_core.so, the stand-in for the native pinyin engine, into the given directory.
#   stubs/octopus-core/build.sh <output dir>      e.g. target/native
#   stubs/octopus-core/build.sh --manifest        rewrites the sha256 map of the resource pack manifest
set -e
here=$(cd "$(dirname "$0")" && pwd)
if [ "$1" = "--manifest" ]; then
    cd "$here/../../src/main/assets/octopus/rime"
    files=$(ls | grep -v '^manifest.json$' | sort)
    {
        printf '{\n  "formatVersion": 1,\n  "engineVersion": "1.17.0",\n  "schemaId": "octopus_pinyin",\n'
        printf '  "availableSchemas": ["octopus_pinyin", "octopus_pinyin_private", "octopus_pinyin_t9", "octopus_pinyin_t9_private", "octopus_pinyin_basic"],\n'
        printf '  "files": {\n'
        n=0; for f in $files; do n=$((n + 1)); done
        i=0; for f in $files; do
            i=$((i + 1)); sep=","; [ $i -eq $n ] && sep=""
            printf '    "%s": "%s"%s\n' "$f" "$(sha256sum "$f" | cut -d' ' -f1)" "$sep"
        done
        printf '  }\n}\n'
    } > manifest.json
    exit 0
fi
out=${1:?usage: build.sh <output dir> | --manifest}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/liboctopus_core.so" "$here/octopus_core.c"
