/*
 * Stand-in for libpolua, the maker's native script runtime, which no registry serves. It runs no
 * script. It gives zalmetec.JSart a runtime handle that registers module paths and blocks in nrun
 * until nquit, and zalmetec.JSartMessager a bus of named topics: whoever else binds a topic (a test,
 * in place of a module's script) is the other side.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <sys/stat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t woken = PTHREAD_COND_INITIALIZER;
static jlong last_id = 0;

/* ---- JSart: one runtime per module ---- */

typedef struct runtime {
	jlong id;
	int running, quit, detached;
	struct runtime *next;
} runtime;

static runtime *runtimes = NULL;

static runtime *find_runtime(jlong id) {
	runtime *r = runtimes;
	while (r != NULL && r->id != id)
		r = r->next;
	return r;
}

static void free_runtime(runtime *r) {
	runtime **p = &runtimes;
	while (*p != r)
		p = &(*p)->next;
	*p = r->next;
	free(r);
}

static int is_zip(const unsigned char *b, jsize len) {
	return len >= 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
}

static int known(jlong p) {
	pthread_mutex_lock(&lock);
	int res = find_runtime(p) != NULL;
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jlong JNICALL Java_zalmetec_JSart_ncreate(JNIEnv *env, jclass cls, jobject ref, jint bits) {
	runtime *r = calloc(1, sizeof(runtime));
	if (r == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	r->id = ++last_id;
	r->next = runtimes;
	runtimes = r;
	pthread_mutex_unlock(&lock);
	return r->id;
}

JNIEXPORT void JNICALL Java_zalmetec_JSart_ndetach(JNIEnv *env, jclass cls, jlong p) {
	pthread_mutex_lock(&lock);
	runtime *r = find_runtime(p);
	if (r != NULL) {
		if (r->running)
			r->detached = 1; /* nrun frees it when it returns */
		else
			free_runtime(r);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_zalmetec_JSart_nloadf(JNIEnv *env, jclass cls, jlong p, jstring f) {
	if (!known(p))
		return JNI_FALSE;
	const char *path = (*env)->GetStringUTFChars(env, f, NULL);
	struct stat st;
	int res = 0;
	if (stat(path, &st) == 0) {
		if (S_ISDIR(st.st_mode)) {
			res = 1;
		} else {
			FILE *in = fopen(path, "rb");
			if (in != NULL) {
				unsigned char head[4];
				res = is_zip(head, (jsize) fread(head, 1, 4, in));
				fclose(in);
			}
		}
	}
	(*env)->ReleaseStringUTFChars(env, f, path);
	return res ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_zalmetec_JSart_nloadb(JNIEnv *env, jclass cls, jlong p, jbyteArray buf,
		jint off, jint len) {
	if (!known(p) || off < 0 || len < 4 || off + len > (*env)->GetArrayLength(env, buf))
		return JNI_FALSE;
	unsigned char head[4];
	(*env)->GetByteArrayRegion(env, buf, off, 4, (jbyte *) head);
	return is_zip(head, 4) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_zalmetec_JSart_nloada(JNIEnv *env, jclass cls, jlong p, jobject am, jstring f) {
	if (!known(p) || am == NULL)
		return JNI_FALSE;
	jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open",
			"(Ljava/lang/String;)Ljava/io/InputStream;");
	jobject in = (*env)->CallObjectMethod(env, am, open, f);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V");
	(*env)->CallVoidMethod(env, in, close);
	(*env)->ExceptionClear(env);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_zalmetec_JSart_nrun(JNIEnv *env, jclass cls, jlong p) {
	pthread_mutex_lock(&lock);
	runtime *r = find_runtime(p);
	if (r != NULL) {
		r->running = 1;
		while (!r->quit)
			pthread_cond_wait(&woken, &lock);
		r->running = 0;
		if (r->detached)
			free_runtime(r);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_zalmetec_JSart_nquit(JNIEnv *env, jclass cls, jlong p) {
	pthread_mutex_lock(&lock);
	runtime *r = find_runtime(p);
	if (r != NULL) {
		r->quit = 1;
		pthread_cond_broadcast(&woken);
	}
	pthread_mutex_unlock(&lock);
}

/* The stand-in runs no script, so it has no use for the module's data dir and name. */
JNIEXPORT jlong JNICALL Java_zalmetec_JSart_nsetent(JNIEnv *env, jclass cls, jlong p, jstring dir, jstring id) {
	return known(p) ? p : 0;
}

/* ---- JSartMessager: a bus of named topics ---- */

typedef struct endpoint {
	jlong id;
	char *topic;
	jobject ref; /* global reference to the messager's WeakReference */
	int open;
	struct endpoint *next;
} endpoint;

static endpoint *endpoints = NULL;
static jclass messager_class = NULL;
static jmethodID ncallback = NULL;

static endpoint *find_endpoint(jlong id) {
	endpoint *e = endpoints;
	while (e != NULL && e->id != id)
		e = e->next;
	return e;
}

/* Whether e is another open endpoint on src's topic. */
static int is_peer(endpoint *e, endpoint *src) {
	return e != src && e->open && strcmp(e->topic, src->topic) == 0;
}

/* How many other open endpoints are on src's topic; the caller holds the lock. */
static int count_peers(endpoint *src) {
	int count = 0;
	for (endpoint *e = endpoints; e != NULL; e = e->next)
		if (is_peer(e, src))
			count++;
	return count;
}

/* Calls JSartMessager.ncallback for every other open endpoint on from's topic, outside the lock. */
static void deliver(JNIEnv *env, jlong from, jint type, jstring msg, jint arg) {
	jobject *refs = NULL;
	int count = 0;
	pthread_mutex_lock(&lock);
	endpoint *src = find_endpoint(from);
	if (src != NULL) {
		count = count_peers(src);
		refs = calloc(count + 1, sizeof(jobject));
		(*env)->EnsureLocalCapacity(env, count);
		count = 0;
		for (endpoint *e = endpoints; e != NULL && refs != NULL; e = e->next)
			if (is_peer(e, src))
				refs[count++] = (*env)->NewLocalRef(env, e->ref);
	}
	pthread_mutex_unlock(&lock);
	for (int i = 0; i < count; i++) {
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallStaticVoidMethod(env, messager_class, ncallback, refs[i], type, msg, arg);
		(*env)->DeleteLocalRef(env, refs[i]);
	}
	free(refs);
}

JNIEXPORT jlong JNICALL Java_zalmetec_JSartMessager_nbind(JNIEnv *env, jclass cls, jobject ref, jstring topic,
		jint type) {
	endpoint *e = calloc(1, sizeof(endpoint));
	if (e == NULL)
		return 0;
	const char *t = (*env)->GetStringUTFChars(env, topic, NULL);
	e->topic = strdup(t);
	(*env)->ReleaseStringUTFChars(env, topic, t);
	e->ref = (*env)->NewGlobalRef(env, ref);
	e->open = 1;
	pthread_mutex_lock(&lock);
	if (messager_class == NULL) {
		messager_class = (*env)->NewGlobalRef(env, cls);
		ncallback = (*env)->GetStaticMethodID(env, cls, "ncallback",
				"(Ljava/lang/Object;ILjava/lang/Object;I)V");
	}
	e->id = ++last_id;
	e->next = endpoints;
	endpoints = e;
	pthread_mutex_unlock(&lock);
	return e->id;
}

JNIEXPORT jboolean JNICALL Java_zalmetec_JSartMessager_nisready(JNIEnv *env, jclass cls, jlong peer) {
	pthread_mutex_lock(&lock);
	endpoint *src = find_endpoint(peer);
	int ready = src != NULL && count_peers(src) > 0;
	pthread_mutex_unlock(&lock);
	return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_zalmetec_JSartMessager_npost(JNIEnv *env, jclass cls, jlong peer, jstring msg,
		jboolean front, jint delay) {
	if (front)
		deliver(env, peer, 3, msg, 0);
	else if (delay > 0)
		deliver(env, peer, 2, msg, delay);
	else
		deliver(env, peer, 1, msg, 0);
}

JNIEXPORT void JNICALL Java_zalmetec_JSartMessager_nclose(JNIEnv *env, jclass cls, jlong peer) {
	pthread_mutex_lock(&lock);
	endpoint *e = find_endpoint(peer);
	int was_open = e != NULL && e->open;
	if (was_open)
		e->open = 0;
	pthread_mutex_unlock(&lock);
	if (was_open)
		deliver(env, peer, 4, NULL, 0);
}

JNIEXPORT void JNICALL Java_zalmetec_JSartMessager_ndetach(JNIEnv *env, jclass cls, jlong peer) {
	pthread_mutex_lock(&lock);
	endpoint **p = &endpoints;
	while (*p != NULL && (*p)->id != peer)
		p = &(*p)->next;
	endpoint *e = *p;
	if (e != NULL)
		*p = e->next;
	pthread_mutex_unlock(&lock);
	if (e != NULL) {
		(*env)->DeleteGlobalRef(env, e->ref);
		free(e->topic);
		free(e);
	}
}
