/* Natives of Guard; logoKey and decode unhide resources, unwritten. */
#include "lorvolin.h"

J(jbyteArray, Guard_hex)(CLS, jstring value) {
    const char *s = (*e)->GetStringUTFChars(e, value, NULL);
    jsize n = strlen(s) / 2;
    jbyte b[n];
    for (jsize i = 0; i < n; i++) sscanf(s + 2 * i, "%2hhx", (unsigned char *) &b[i]);
    jbyteArray out = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, out, 0, n, b);
    return (*e)->ReleaseStringUTFChars(e, value, s), out;
}

J(jboolean, Guard_admit)(CLS, jbyteArray hash) {
    jobject expected = (*e)->GetStaticObjectField(e, k, (*e)->GetStaticFieldID(e, k, "EXPECTED", "[B"));
    jboolean same = STATIC("java/util/Arrays", "equals([B[B)Z", expected, hash).z;
    if (same) (*e)->SetStaticObjectField(e, k, (*e)->GetStaticFieldID(e, k, "trusted", "[B"), hash);
    return same;
}

J(void, Guard_require)(CLS, jobject context) {
    jobject info = CALL(CALL(context, "getPackageManager()Landroid/content/pm/PackageManager;").l,
            "getPackageInfo(" STRING "I)Landroid/content/pm/PackageInfo;", CALL(context, "getPackageName()" STRING).l,
            0x08000000 /* GET_SIGNING_CERTIFICATES */).l;
    jobjectArray signers = CALL(GET(info, "signingInfo", "Landroid/content/pm/SigningInfo;"),
            "getApkContentsSigners()[Landroid/content/pm/Signature;").l;
    jobject sha = STATIC("java/security/MessageDigest", "getInstance(" STRING ")Ljava/security/MessageDigest;",
            STR("SHA-256")).l;
    for (jsize i = 0, n = signers ? (*e)->GetArrayLength(e, signers) : 0; i < n && !FAILED; i++) {
        jobject signer = CALL((*e)->GetObjectArrayElement(e, signers, i), "toByteArray()[B").l;
        if (N(Guard_admit)(e, k, CALL(sha, "digest([B)[B", signer).l)) return;
    }
    if (!FAILED) (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/SecurityException"), "Untrusted signature");
}

J(jbyteArray, Guard_openLogo)(CLS, jobject context) {
    jobject in = OPEN(context, STR("lorvolin/logo.png"));
    jbyteArray bytes = CALL(in, "readAllBytes()[B").l;
    return CALL(in, "close()V"), bytes;
}
