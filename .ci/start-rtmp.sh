#!/bin/bash
# Starts nginx-rtmp (config .ci/nginx-rtmp.conf) on 127.0.0.1:1935 as a daemon; does nothing if
# something already listens there. Recordings: /tmp/usbcamlive-rtmp/rec/<stream>.flv
set -e
listening() { (exec 3<>/dev/tcp/127.0.0.1/1935) 2>/dev/null; }
listening && exit 0
dir=/tmp/usbcamlive-rtmp
mkdir -p "$dir/rec"
chmod 777 "$dir/rec"
nginx -p "$dir/" -e "$dir/error.log" -c "$(cd "$(dirname "$0")" && pwd)/nginx-rtmp.conf"
for i in $(seq 50); do
    listening && exit 0
    sleep 0.1
done
echo "nginx-rtmp did not start, see $dir/error.log" >&2
exit 1
