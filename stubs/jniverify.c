/*
 * Stand-in for the native jniverify library, which wraps the operating
 * system's own code-signing check (absent on Linux).  It hands the check to
 * osslsigncode: "osslsigncode verify -in PATH", with "-CAfile FILE" added when
 * the environment variable JNIVERIFY_CAFILE names one (else osslsigncode uses
 * the system's roots).  The file is valid when osslsigncode succeeds and the
 * subject of the signer's own certificate ("Signer #0") has CN commonName.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/*
 * Runs osslsigncode verify on path; returns its exit status, and its output
 * in *output (malloc'd, NUL-terminated) when it could be read.
 */
static int RunVerify(const char *path, char **output)
{
    const char *caFile = getenv("JNIVERIFY_CAFILE");
    const char *argv[] = { "osslsigncode", "verify", "-in", path,
                           caFile ? "-CAfile" : NULL, caFile, NULL };
    int fds[2];
    int status = -1;
    size_t used = 0;
    size_t size = 0;
    ssize_t got = 1;
    pid_t pid;

    *output = NULL;
    if (pipe(fds) != 0)
        return -1;
    pid = fork();
    if (pid == 0)
    {
        dup2(fds[1], STDOUT_FILENO);
        close(fds[0]);
        close(fds[1]);
        execvp(argv[0], (char *const *)argv);
        _exit(127);
    }
    close(fds[1]);
    while (pid > 0 && got > 0)
    {
        if (used + 1 >= size)
        {
            size = size * 2 + 4096;
            *output = realloc(*output, size);
        }
        got = read(fds[0], *output + used, size - used - 1);
        if (got > 0)
            used += got;
    }
    close(fds[0]);
    if (pid < 0 || waitpid(pid, &status, 0) != pid)
        return -1;
    (*output)[used] = '\0';
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* Whether the first "Signer #0" subject, "/O=.../CN=name/...", has CN commonName. */
static int SignerHasCN(const char *output, const char *commonName)
{
    const char *subject;
    const char *end;
    const char *cn;
    size_t length = strlen(commonName);

    const char *signer = strstr(output, "Signer #0:");
    if (signer == NULL || (subject = strstr(signer, "Subject:")) == NULL)
        return 0;
    end = strchr(subject, '\n');
    if (end == NULL)
        end = subject + strlen(subject);
    for (cn = strstr(subject, "/CN="); cn != NULL && cn < end; cn = strstr(cn + 1, "/CN="))
    {
        cn += strlen("/CN=");
        if (strncmp(cn, commonName, length) == 0 &&
            (cn + length == end || cn[length] == '/'))
            return 1;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_GalveLio_VerifyFileSignatureJNI_IsValid(
    JNIEnv *env, jobject obj, jstring path, jstring strCommonName)
{
    char *output;
    const char *cPath = (*env)->GetStringUTFChars(env, path, NULL);
    const char *cCommonName = (*env)->GetStringUTFChars(env, strCommonName, NULL);
    jboolean bValid = JNI_FALSE;

    if (RunVerify(cPath, &output) == 0 && SignerHasCN(output, cCommonName))
        bValid = JNI_TRUE;

    (*env)->ReleaseStringUTFChars(env, path, cPath);
    (*env)->ReleaseStringUTFChars(env, strCommonName, cCommonName);
    free(output);
    return bValid;
}
