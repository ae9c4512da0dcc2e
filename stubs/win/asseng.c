/* Stand-in for the Windows device library asseng64: the natives that WEngine calls, done on the
 * stand-in cards of stubs/sdcard (drive E: is /dev/sde). Built as libasseng64.so by stubs/win/run. */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char *dev(int drive, const char *part, char *buf) {
    sprintf(buf, "/dev/sd%c%s", 'a' + drive, part);
    return buf;
}

/* reads or writes len bytes at off of /dev/sdX plus part; 0 when done */
static int io(int drive, const char *part, long off, void *data, int len, int write) {
    char name[20];
    int fd = open(dev(drive, part, name), write ? O_RDWR : O_RDONLY), n = -1;
    if (fd < 0) return -1;
    n = write ? pwrite(fd, data, len, off) : pread(fd, data, len, off);
    if (write) fsync(fd);
    close(fd);
    return n == len ? 0 : -1;
}

/* the size of /dev/sdX in bytes, 0 when it is missing */
static long bytes(int drive) {
    char name[20];
    int fd = open(dev(drive, "", name), O_RDONLY);
    long n = fd < 0 ? 0 : lseek(fd, 0, SEEK_END);
    if (fd >= 0) close(fd);
    return n;
}

/* lets the kernel see the partition table written on /dev/sdX */
static int update(int drive) {
    char cmd[60];
    sprintf(cmd, "partx -d --nr 1:2 /dev/sd%c; partx -a /dev/sd%c", 'a' + drive, 'a' + drive);
    return system(cmd);
}

/* the PTYPES index of a partition type byte */
static int ptype(unsigned char t) {
    return t == 0x01 ? 1 : (t == 0x04 || t == 0x06 || t == 0x0e) ? 2 : (t == 0x0b || t == 0x0c) ? 3 : 0;
}

/* the label in a partition's boot sector, at 43 or for FAT32 at 71 */
static jstring label(JNIEnv *env, int drive, const char *part, int fmt) {
    char s[12] = "";
    io(drive, part, fmt == 3 ? 71 : 43, s, 11, 0);
    for (int i = 10; i >= 0 && (s[i] == ' ' || s[i] == 0); i--) s[i] = 0;
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL Java_WEngine_NInit(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jstring JNICALL Java_WEngine_NDriveList(JNIEnv *env, jobject o) {
    char list[27] = "", name[20];
    for (int d = 0, n = 0; d < 26; d++)
        if (access(dev(d, "", name), F_OK) == 0) list[n++] = 'A' + d;
    return (*env)->NewStringUTF(env, list);
}

JNIEXPORT jobject JNICALL Java_WEngine_NCardInfo(JNIEnv *env, jobject o, jint drive) {
    unsigned char mbr[512] = {0};
    long mb = bytes(drive) / 1000000;
    io(drive, "", 0, mbr, 512, 0);
    int fmt1 = ptype(mbr[446 + 4]), fmt2 = ptype(mbr[462 + 4]);
    unsigned int *s1 = (unsigned int *) (mbr + 446 + 12), *s2 = (unsigned int *) (mbr + 462 + 12);
    jmethodID make = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "makeCI",
        "(ILjava/lang/String;IZZZIILjava/lang/String;Ljava/lang/String;II)LCardInfo;");
    return (*env)->CallObjectMethod(env, o, make, drive, (*env)->NewStringUTF(env, ""), (jint) mb,
        JNI_TRUE, JNI_FALSE, mbr[462 + 4] != 0, fmt1, fmt2, label(env, drive, "1", fmt1),
        label(env, drive, "2", fmt2), (jint) (*s1 / 2048), (jint) (*s2 / 2048));
}

JNIEXPORT jint JNICALL Java_WEngine_NBoot(JNIEnv *env, jobject o, jint drive, jint type) {
    return io(drive, "1", type == 32 ? 480 : 64, "BOOTDISK", 8, 1);
}

JNIEXPORT jint JNICALL Java_WEngine_NBootTest(JNIEnv *env, jobject o, jint drive) {
    char b16[9] = "", b32[9] = "";
    io(drive, "1", 64, b16, 8, 0);
    io(drive, "1", 480, b32, 8, 0);
    return (strcmp(b16, "BOOTDISK") ? 0 : 16) | (strcmp(b32, "BOOTDISK") ? 0 : 32);
}

/* swaps the first two partition entries: Windows shows only the first one of a card */
JNIEXPORT jint JNICALL Java_WEngine_NSwitch(JNIEnv *env, jobject o, jint drive) {
    unsigned char e[32];
    if (io(drive, "", 446, e, 32, 0)) return -1;
    if (io(drive, "", 446, e + 16, 16, 1) || io(drive, "", 462, e, 16, 1)) return -1;
    return update(drive);
}

/* entry 1 FAT16 of mb MB from sector 2048, entry 2 FAT32 over the rest */
JNIEXPORT jint JNICALL Java_WEngine_NPart1to2(JNIEnv *env, jobject o, jint drive, jint mb) {
    unsigned char mbr[512] = {0};
    unsigned int s[4] = {2048, mb * 2048, 2048 + mb * 2048, bytes(drive) / 512 - 2048 - mb * 2048};
    if (io(drive, "", 0, mbr, 512, 0)) return -1;
    memset(mbr + 446, 0, 64);
    mbr[446 + 4] = 0x06;
    mbr[462 + 4] = 0x0c;
    memcpy(mbr + 446 + 8, s, 8);
    memcpy(mbr + 462 + 8, s + 2, 8);
    mbr[510] = 0x55;
    mbr[511] = 0xaa;
    return io(drive, "", 0, mbr, 512, 1) ? -1 : update(drive);
}

JNIEXPORT jint JNICALL Java_WEngine_NEjectCard(JNIEnv *env, jobject o, jint drive) { return 0; }

JNIEXPORT jint JNICALL Java_WEngine_NDriveTest(JNIEnv *env, jobject o, jint drive) {
    char name[20];
    return access(dev(drive, "", name), F_OK) == 0;
}
