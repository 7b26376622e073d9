#!/usr/bin/env bash
# The WebDAV server of the WebDAV, Box, 4shared and Yandex Disk accounts: Debian's SabreDAV
# (php-sabre-dav, which also answers the quota properties) under Apache with mod_php, on its own
# config in target/webdav (the system's Apache is left alone). Folders: target/webdav/data/*.
#   http://127.0.0.1:8081/        WebDAV account (type 0), Basic auth dav / dav-pass
#   https://dav.box.com/dav/      127.0.0.6:443, Basic auth dav / dav-pass
#   https://webdav.4shared.com/   127.0.0.7:443, Basic auth dav / dav-pass
#   https://webdav.yandex.ru/     127.0.0.8:443, token auth "Authorization: OAuth dav-token"
# TLS: target/tls/{cert.pem,key.pem} (scripts/tls.sh). Idempotent; returns when it answers.
set -e
cd "$(dirname "$0")/.."
run=$PWD/target/webdav
mkdir -p $run/data/plain $run/data/box $run/data/4shared $run/data/yandex
chown -R www-data:www-data $run/data
up() { (exec 3<>/dev/tcp/127.0.0.1/8081) 2>/dev/null; }
up && exit 0
if [ ! -f /usr/share/php/Sabre/autoload.php ] || ! ls /usr/lib/apache2/modules/libphp*.so >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq apache2 libapache2-mod-php php-sabre-dav >/dev/null
fi
[ -f target/tls/key.pem ] || bash scripts/tls.sh
cat > $run/server.php <<'PHP'
<?php
require 'Sabre/autoload.php';
$server = new Sabre\DAV\Server(new Sabre\DAV\FS\Directory($_SERVER['DAV_ROOT']));
$server->setBaseUri(isset($_SERVER['DAV_BASE']) ? $_SERVER['DAV_BASE'] : '/');
$server->exec();
PHP
htpasswd -cb $run/htpasswd dav dav-pass 2>/dev/null
m=/usr/lib/apache2/modules
basic="AuthType Basic
  AuthName dav
  AuthUserFile $run/htpasswd
  Require valid-user"
cat > $run/httpd.conf <<CONF
ServerRoot /etc/apache2
ServerName localhost
PidFile $run/httpd.pid
ErrorLog $run/error.log
LoadModule mpm_prefork_module $m/mod_mpm_prefork.so
LoadModule authz_core_module $m/mod_authz_core.so
LoadModule authz_user_module $m/mod_authz_user.so
LoadModule authn_core_module $m/mod_authn_core.so
LoadModule authn_file_module $m/mod_authn_file.so
LoadModule auth_basic_module $m/mod_auth_basic.so
LoadModule alias_module $m/mod_alias.so
LoadModule env_module $m/mod_env.so
LoadModule socache_shmcb_module $m/mod_socache_shmcb.so
LoadModule ssl_module $m/mod_ssl.so
LoadModule php_module $(ls $m/libphp*.so | head -1)
User www-data
Group www-data
StartServers 2
MaxRequestWorkers 16
Listen 127.0.0.1:8081
Listen 127.0.0.6:443
Listen 127.0.0.7:443
Listen 127.0.0.8:443
SSLCertificateFile $PWD/target/tls/cert.pem
SSLCertificateKeyFile $PWD/target/tls/key.pem
AliasMatch ^ $run/server.php
<Files server.php>
  SetHandler application/x-httpd-php
</Files>
<VirtualHost 127.0.0.1:8081>
  SetEnv DAV_ROOT $run/data/plain
  <Location />
  $basic
  </Location>
</VirtualHost>
<VirtualHost 127.0.0.6:443>
  SSLEngine on
  ServerName dav.box.com
  SetEnv DAV_ROOT $run/data/box
  SetEnv DAV_BASE /dav/
  <Location />
  $basic
  </Location>
</VirtualHost>
<VirtualHost 127.0.0.7:443>
  SSLEngine on
  ServerName webdav.4shared.com
  SetEnv DAV_ROOT $run/data/4shared
  <Location />
  $basic
  </Location>
</VirtualHost>
<VirtualHost 127.0.0.8:443>
  SSLEngine on
  ServerName webdav.yandex.ru
  SetEnv DAV_ROOT $run/data/yandex
  <Location />
    Require expr "%{HTTP:Authorization} == 'OAuth dav-token'"
  </Location>
</VirtualHost>
CONF
apache2 -f $run/httpd.conf -k start
for i in $(seq 50); do
  up && exit 0
  sleep 0.2
done
echo "WebDAV server did not start: $run/error.log" >&2
exit 1
