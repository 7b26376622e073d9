#!/bin/bash
# FTP, FTPS and SFTP servers for the FTP/FTPS/SFTP accounts (provider type 7), on this machine:
#   ftp://127.0.0.1:2121/   vsftpd, plain FTP
#   ftps://127.0.0.1:990/   vsftpd, implicit TLS (the test certificate of scripts/tls.sh)
#   sftp://127.0.0.1:2222/  openssh-server's sshd, internal-sftp
# Test user: ftptest, password ftptest-pw, home /srv/ftptest. No chroot: an account's paths are
# the server's own (e.g. /srv/ftptest/a.txt), as the provider resolves them from the server root.
# Idempotent: installs vsftpd and openssh-server with apt-get if missing, starts each server in the
# background if its port does not answer, and returns when all three ports answer. Run as root.
set -e
cd "$(dirname "$0")/.."
CONF=/etc/ftptest
HOME_DIR=/srv/ftptest

answers() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

if ! command -v vsftpd >/dev/null || ! [ -x /usr/sbin/sshd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq vsftpd openssh-server >/dev/null
fi

if ! id ftptest >/dev/null 2>&1; then
  useradd -d "$HOME_DIR" -s /bin/bash ftptest
fi
echo 'ftptest:ftptest-pw' | chpasswd
mkdir -p "$HOME_DIR" "$CONF" /var/run/vsftpd/empty /run/sshd
chown ftptest: "$HOME_DIR"

# The test certificate (scripts/tls.sh); vsftpd reads this copy at each TLS session, so running
# this script again after a new certificate takes effect without a restart.
bash scripts/tls.sh
cat target/tls/key.pem target/tls/cert.pem > "$CONF/server.pem"
chmod 600 "$CONF/server.pem"

vsftpd_conf() { # port, extra lines
  cat <<EOF
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
listen_port=$1
background=YES
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
pam_service_name=vsftpd
seccomp_sandbox=NO
isolate=NO
isolate_network=NO
secure_chroot_dir=/var/run/vsftpd/empty
delay_failed_login=0
$2
EOF
}
vsftpd_conf 2121 "" > "$CONF/vsftpd-ftp.conf"
vsftpd_conf 990 "ssl_enable=YES
implicit_ssl=YES
rsa_cert_file=$CONF/server.pem
rsa_private_key_file=$CONF/server.pem
ssl_ciphers=HIGH
require_ssl_reuse=NO
force_local_data_ssl=NO
force_local_logins_ssl=YES" > "$CONF/vsftpd-ftps.conf"

[ -f "$CONF/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$CONF/ssh_host_ed25519_key"
cat > "$CONF/sshd_config" <<EOF
Port 2222
ListenAddress 127.0.0.1
HostKey $CONF/ssh_host_ed25519_key
PidFile /run/sshd-ftptest.pid
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
AllowUsers ftptest
Subsystem sftp internal-sftp
EOF

answers 2121 || vsftpd "$CONF/vsftpd-ftp.conf"
answers 990 || vsftpd "$CONF/vsftpd-ftps.conf"
answers 2222 || /usr/sbin/sshd -f "$CONF/sshd_config"

for i in $(seq 50); do
  answers 2121 && answers 990 && answers 2222 && exit 0
  sleep 0.2
done
echo "server-ftp.sh: a port does not answer (2121, 990, 2222)" >&2
exit 1
