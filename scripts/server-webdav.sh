#!/usr/bin/env bash
# The WebDAV server of the WebDAV, Box, 4shared and Yandex Disk accounts: Debian's SabreDAV
# (php-sabre-dav, which also answers the quota properties) under Apache with mod_php, on its own
# config in /srv/webdav (the system's Apache is left alone). Folders: /srv/webdav/data/*, one
# fixed place that Apache's user reaches wherever the checkout lies (as /srv/ftptest for FTP).
#   http://127.0.0.1:8081/        WebDAV account (type 0), Basic auth dav / dav-pass
#   https://dav.box.com/dav/      127.0.0.6:443, Basic auth dav / dav-pass
#   https://webdav.4shared.com/   127.0.0.7:443, Basic auth dav / dav-pass
#   https://webdav.yandex.ru/     127.0.0.8:443, token auth "Authorization: OAuth dav-token";
#                                 GET <image>?preview&size=XS gives it scaled down (php-gd)
# TLS: a copy of target/tls/{cert.pem,key.pem} (scripts/tls.sh); a running server that presents
# another checkout's certificate reloads with this one. Idempotent; returns when it answers.
set -e
cd "$(dirname "$0")/.."
run=/srv/webdav
mkdir -p $run/data/plain $run/data/box $run/data/4shared $run/data/yandex
chown -R www-data:www-data $run/data
up() { (exec 3<>/dev/tcp/127.0.0.1/8081) 2>/dev/null; }
[ -f target/tls/key.pem ] || bash scripts/tls.sh
cmp -s target/tls/cert.pem $run/cert.pem && up && exit 0
if [ ! -f /usr/share/php/Sabre/autoload.php ] || ! ls /usr/lib/apache2/modules/libphp*.so >/dev/null 2>&1 \
    || ! php -m | grep -qx gd; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq apache2 libapache2-mod-php php-sabre-dav php-gd >/dev/null
fi
cp target/tls/cert.pem target/tls/key.pem $run/
chmod 600 $run/key.pem
cat > $run/server.php <<'PHP'
<?php
// The Yandex host's previews: the image scaled down to the longer side that size= names.
if (isset($_SERVER['DAV_PREVIEW'], $_GET['preview']) && $_SERVER['REQUEST_METHOD'] == 'GET') {
  $sizes = ['XXXS' => 50, 'XXS' => 75, 'XS' => 100, 'S' => 150, 'M' => 300, 'L' => 500, 'XL' => 800, 'XXL' => 1024, 'XXXL' => 1280];
  $file = $_SERVER['DAV_ROOT'] . rawurldecode(parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH));
  $image = is_file($file) ? @imagecreatefromstring(file_get_contents($file)) : false;
  if (!$image || !isset($sizes[$_GET['size'] ?? ''])) {
    http_response_code(404);
    exit;
  }
  $scale = min(1, $sizes[$_GET['size']] / max(imagesx($image), imagesy($image)));
  header('Content-Type: image/jpeg');
  imagejpeg(imagescale($image, max(1, (int) round(imagesx($image) * $scale))));
  exit;
}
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
SSLCertificateFile $run/cert.pem
SSLCertificateKeyFile $run/key.pem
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
  SetEnv DAV_PREVIEW 1
  <Location />
    Require expr "%{HTTP:Authorization} == 'OAuth dav-token'"
  </Location>
</VirtualHost>
CONF
# graceful: starts the server, or reloads a running one with this config and certificate
apache2 -f $run/httpd.conf -k graceful >/dev/null
for i in $(seq 50); do
  up && exit 0
  sleep 0.2
done
echo "WebDAV server did not start: $run/error.log" >&2
exit 1
