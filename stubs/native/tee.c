/*
 * Stand-in: the native TEE library "tee" (libtee.so) that com.calnelio.tee.agentlibrary.nativeapi
 * binds through JNA, with the symbols its interfaces name. Each call gets the masked address of a
 * pointer slot for its result; the library unmasks it as the matching buffer class masked it
 * (XOR with a constant, or the rolling byte scramble), follows the slot and writes the TEE's
 * status there: 0 (done), or the flag byte 1 (done) for e1s4i31PC0JpxB. It holds no TEE state.
 * Built by Maven (process-test-resources) with gcc into target/native; tests find it through
 * jna.library.path.
 */
#include <stdint.h>

/* The Java side turns its key left by 8 * i bits (Java masks shift counts to 5 bits). */
static uint32_t rotate(uint32_t key, int i) {
    int s = (8 * i) % 32;
    return (key << s) | (key >> ((32 - s) & 31));
}

/* Undoes the rolling scramble: byte i was XORed with the key's low byte, then the key became
   rotate(key, i) * ~original byte. */
static uint64_t unscramble(uint64_t value, uint32_t key) {
    uint64_t out = 0;
    for (int i = 0; i < 8; i++) {
        uint32_t b = ((uint32_t) (value >> (8 * i)) ^ key) & 0xff;
        out |= (uint64_t) b << (8 * i);
        key = rotate(key, i) * ~b;
    }
    return out;
}

/* The result location: the masked value in arg is the address of a slot holding it. */
static void *slot_xor(const void *arg, uint64_t key) {
    uint64_t address = *(const uint64_t *) arg ^ key;
    return *(void **) (uintptr_t) address;
}

static void *slot_scrambled(const void *arg, uint32_t key) {
    uint64_t address = unscramble(*(const uint64_t *) arg, key);
    return *(void **) (uintptr_t) address;
}

static int done(void *result) {
    *(int32_t *) result = 0;
    return 0;
}

/* one-argument calls: the argument is the result */
int VIZvZ5SCHR23ls2g3s(const void *r) { return done(slot_scrambled(r, 1413168156u)); }
int JXwEJtGTvni0(const void *r) { return done(slot_scrambled(r, 1295113781u)); }
int XKLOdFHQcXol(const void *r) { return done(slot_xor(r, 0x7fd678e1u)); }
int AYwG1bHfVae37xd30(const void *r) { return done(slot_xor(r, 0x41973fd9u)); }
int m2JMt8OPWQ8v4Tw(const void *r) { return done(slot_xor(r, 0x6efd4054u)); }
int GpeNeAgyaRDeCue(const void *r) { return done(slot_xor(r, 0x4be15d8au)); }
int MV2spriKn8h(const void *r) { return done(slot_xor(r, 0x56f4dc71u)); }
int hi6tXutU3AjHU2(const void *r) { return done(slot_scrambled(r, 551289494u)); }
int _ApGrHhfHp6yM62pSZApjpw(const void *r) { (void) r; return 0; }

/* calls whose first argument is the result */
int Q1VyIQx3BapHfh(const void *r, const void *a) { (void) a; return done(slot_xor(r, 0x35071847u)); }
int hu4YwmLaM8scY6a(const void *r, const void *a) { (void) a; return done(slot_scrambled(r, 2003348039u)); }
int NeHxUuGB(const void *r, const void *a) { (void) a; return done(slot_scrambled(r, 997596650u)); }
int j42477O6tt609egjlabI(const void *r, const void *a, const void *b) {
    (void) a; (void) b; return done(slot_scrambled(r, 1088224673u));
}
int e1s4i31PC0JpxB(const void *r, const void *a, const void *b) {
    (void) a; (void) b;
    *(uint8_t *) slot_scrambled(r, 2040249441u) = 1;
    return 0;
}
int ls5spMuZV14wkIFV4Q2(const void *r, const void *a, const void *b) {
    (void) a; (void) b; return done(slot_xor(r, 0x313f5d88u));
}
int vDvElOef0d2l(const void *r, const void *a, const void *b) {
    (void) a; (void) b; return done(slot_xor(r, 0x26e36060u));
}
int OekM9OujrRS(const void *r, const void *a, const void *b) {
    (void) a; (void) b; return done(slot_scrambled(r, 766700189u));
}
int SVDrjS67PPZ(const void *r, const void *a, const void *b) {
    (void) a; (void) b; return done(slot_scrambled(r, 177861547u));
}
int sQTvpRWKLqfSv(const void *r, const void *a, const void *b, const void *c, const void *d) {
    (void) a; (void) b; (void) c; (void) d; return done(slot_scrambled(r, 1612130774u));
}
int _AydSRiYggQPfszrkHJZVF9(const void *r, const void *a, const void *b, const void *c, const void *d) {
    (void) r; (void) a; (void) b; (void) c; (void) d; return 0;
}
int bS6u5I0MU(const void *r, const void *a, const void *b, const void *c, const void *d, const void *e) {
    (void) a; (void) b; (void) c; (void) d; (void) e; return done(slot_xor(r, 0x22f1078bu));
}
