#!/bin/sh
# Runs protoc 2.5.0, which the build fetches into target/protoc: directly on x86_64, under qemu elsewhere.
exe="$(dirname "$0")/target/protoc/protoc-2.5.0-linux-x86_64.exe"
chmod +x "$exe"
if [ "$(uname -m)" = x86_64 ]; then
    exec "$exe" "$@"
fi
exec qemu-x86_64 -L /usr/x86_64-linux-gnu "$exe" "$@"
