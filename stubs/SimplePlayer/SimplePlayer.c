/* Stand-in for the native player library libSimplePlayer.so: it implements the DHPlayer natives the Java side calls, decodes and draws nothing.
 *
 * The streams of this chain are JPEG pictures one after another (the stand-in media server sends
 * them as RTP payloads, a recording is that stream saved to a file). A player keeps the last
 * complete picture it was fed, which decodeOneVideoFrame hands back, so a snapshot holds what the
 * stream carried. An index builder of type PLAYFILE reports the file position and number of each
 * picture (all are key frames; a picture's time is its number) to its IIndexListener; one of type
 * PLAYBACK queues the pictures fed to it, and sendData moves the next one into a player.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define QUEUE_FULL 8

typedef struct {
	unsigned char *buf;
	size_t len, cap;
	int in_frame;
	int prev;
	long long pos;
	long long start;
} Frames;

typedef struct {
	pthread_mutex_t lock;
	Frames frames;
	unsigned char *last;
	size_t last_len;
	int count;
	int playing;
	int sound;
	jlong window;
} Player;

typedef struct {
	pthread_mutex_t lock;
	int type;
	Frames frames;
	jobject listener;
	int count;
	unsigned char *queue[64];
	size_t queue_len[64];
	int queued;
} Builder;

typedef void (*FrameDone)(void *ctx, JNIEnv *env, const unsigned char *frame, size_t len, long long start);

static void push(Frames *f, int b) {
	if (f->len == f->cap) {
		f->cap = f->cap ? f->cap * 2 : 4096;
		f->buf = realloc(f->buf, f->cap);
	}
	f->buf[f->len++] = (unsigned char) b;
}

/* Splits the bytes into pictures: from a start marker FF D8 to an end marker FF D9. */
static void feed(Frames *f, const unsigned char *p, size_t n, FrameDone done, void *ctx, JNIEnv *env) {
	for (size_t i = 0; i < n; i++, f->pos++) {
		int b = p[i];
		if (f->prev == 0xFF && b == 0xD8) {
			f->len = 0;
			push(f, 0xFF);
			push(f, 0xD8);
			f->in_frame = 1;
			f->start = f->pos - 1;
		} else if (f->in_frame) {
			push(f, b);
			if (f->prev == 0xFF && b == 0xD9) {
				done(ctx, env, f->buf, f->len, f->start);
				f->in_frame = 0;
				f->len = 0;
			}
		}
		f->prev = b;
	}
}

static unsigned char *copy(const unsigned char *p, size_t n) {
	unsigned char *c = malloc(n);
	memcpy(c, p, n);
	return c;
}

static void set_last(Player *pl, unsigned char *frame, size_t len) {
	free(pl->last);
	pl->last = frame;
	pl->last_len = len;
	pl->count++;
}

static void player_frame(void *ctx, JNIEnv *env, const unsigned char *frame, size_t len, long long start) {
	set_last((Player *) ctx, copy(frame, len), len);
}

JNIEXPORT jint JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_startup(JNIEnv *env, jclass c, jstring path) {
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_cleanup(JNIEnv *env, jclass c) {
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_createPlayer(JNIEnv *env, jclass c, jint type, jint mode, jboolean audio) {
	Player *pl = calloc(1, sizeof(Player));
	pthread_mutex_init(&pl->lock, NULL);
	pl->sound = audio;
	return (jlong) (intptr_t) pl;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_play(JNIEnv *env, jclass c, jlong h, jlong window) {
	Player *pl = (Player *) (intptr_t) h;
	if (!pl) return JNI_FALSE;
	pl->window = window;
	pl->playing = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_stop(JNIEnv *env, jclass c, jlong h) {
	Player *pl = (Player *) (intptr_t) h;
	if (!pl) return JNI_FALSE;
	pl->playing = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_destroyPlayer(JNIEnv *env, jclass c, jlong h) {
	Player *pl = (Player *) (intptr_t) h;
	if (!pl) return JNI_FALSE;
	pthread_mutex_destroy(&pl->lock);
	free(pl->frames.buf);
	free(pl->last);
	free(pl);
	return JNI_TRUE;
}

/* Returns the number of complete pictures so far, -1 for a bad handle. */
JNIEXPORT jint JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_inputData(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint off, jint size) {
	Player *pl = (Player *) (intptr_t) h;
	if (!pl || !data) return -1;
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&pl->lock);
	feed(&pl->frames, (unsigned char *) p + off, size, player_frame, pl, env);
	int count = pl->count;
	pthread_mutex_unlock(&pl->lock);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return count;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_playSound(JNIEnv *env, jclass c, jlong h) {
	Player *pl = (Player *) (intptr_t) h;
	if (!pl) return JNI_FALSE;
	pl->sound = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_stopSound(JNIEnv *env, jclass c, jlong h) {
	Player *pl = (Player *) (intptr_t) h;
	if (!pl) return JNI_FALSE;
	pl->sound = 0;
	return JNI_TRUE;
}

/* Copies the last complete picture into out when it fits; param[0] its length, param[1] the
 * number of pictures so far. Returns the length, 0 when there is none yet. */
JNIEXPORT jint JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_decodeOneVideoFrame(JNIEnv *env, jclass c, jlong h, jbyteArray out, jintArray param, jboolean y) {
	Player *pl = (Player *) (intptr_t) h;
	if (!pl) return -1;
	pthread_mutex_lock(&pl->lock);
	jint len = (jint) pl->last_len;
	if (out && (*env)->GetArrayLength(env, out) >= len && len > 0) {
		(*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) pl->last);
	}
	if (param && (*env)->GetArrayLength(env, param) >= 2) {
		jint values[2] = { len, pl->count };
		(*env)->SetIntArrayRegion(env, param, 0, 2, values);
	}
	pthread_mutex_unlock(&pl->lock);
	return len;
}

JNIEXPORT jlong JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_createIndexBuilder(JNIEnv *env, jclass c, jint type, jstring path) {
	Builder *b = calloc(1, sizeof(Builder));
	pthread_mutex_init(&b->lock, NULL);
	b->type = type;
	return (jlong) (intptr_t) b;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_setIndexListener(JNIEnv *env, jclass c, jlong h, jobject listener) {
	Builder *b = (Builder *) (intptr_t) h;
	if (!b) return JNI_FALSE;
	if (b->listener) (*env)->DeleteGlobalRef(env, b->listener);
	b->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
	return JNI_TRUE;
}

static void index_frame(void *ctx, JNIEnv *env, const unsigned char *frame, size_t len, long long start) {
	Builder *b = ctx;
	int number = b->count++;
	if (b->type == 0) {
		if (b->queued < 64) {
			b->queue[b->queued] = copy(frame, len);
			b->queue_len[b->queued++] = len;
		}
		return;
	}
	if (!b->listener) return;
	jclass cls = (*env)->FindClass(env, "com/mm/android/avplaysdk/indexer/IndexInfo");
	jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "nFilePos", "J"), start);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "nDateTime", "I"), number);
	jclass lc = (*env)->GetObjectClass(env, b->listener);
	jmethodID add = (*env)->GetMethodID(env, lc, "onAddOneIndex", "(Lcom/mm/android/avplaysdk/indexer/IndexInfo;)Z");
	(*env)->CallBooleanMethod(env, b->listener, add, info);
	(*env)->DeleteLocalRef(env, info);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, lc);
}

/* Takes all the bytes, or none and false while a play-back queue is full. */
JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_inputStream(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint off, jint size) {
	Builder *b = (Builder *) (intptr_t) h;
	if (!b || !data) return JNI_FALSE;
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&b->lock);
	int full = b->type == 0 && b->queued >= QUEUE_FULL;
	if (!full) feed(&b->frames, (unsigned char *) p + off, size, index_frame, b, env);
	pthread_mutex_unlock(&b->lock);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return full ? JNI_FALSE : JNI_TRUE;
}

static void clear_queue(Builder *b) {
	for (int i = 0; i < b->queued; i++) free(b->queue[i]);
	b->queued = 0;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_clearIndexList(JNIEnv *env, jclass c, jlong h) {
	Builder *b = (Builder *) (intptr_t) h;
	if (!b) return JNI_FALSE;
	pthread_mutex_lock(&b->lock);
	clear_queue(b);
	b->frames.in_frame = 0;
	b->frames.len = 0;
	pthread_mutex_unlock(&b->lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_destroyIndexBuilder(JNIEnv *env, jclass c, jlong h) {
	Builder *b = (Builder *) (intptr_t) h;
	if (!b) return JNI_FALSE;
	clear_queue(b);
	if (b->listener) (*env)->DeleteGlobalRef(env, b->listener);
	pthread_mutex_destroy(&b->lock);
	free(b->frames.buf);
	free(b);
	return JNI_TRUE;
}

/* Moves the next queued picture of the play-back builder nData into the player: 0 done, 1 none
 * queued (SEND_DATA_NO_MORE_DATA). */
JNIEXPORT jint JNICALL Java_com_mm_android_avplaysdk_nativeplayer_DHPlayer_sendData(JNIEnv *env, jclass c, jlong h, jlong data, jlong size, jlong stamp) {
	Player *pl = (Player *) (intptr_t) h;
	Builder *b = (Builder *) (intptr_t) data;
	if (!pl || !b) return -1;
	pthread_mutex_lock(&b->lock);
	if (b->queued == 0) {
		pthread_mutex_unlock(&b->lock);
		return 1;
	}
	unsigned char *frame = b->queue[0];
	size_t len = b->queue_len[0];
	b->queued--;
	memmove(b->queue, b->queue + 1, b->queued * sizeof(b->queue[0]));
	memmove(b->queue_len, b->queue_len + 1, b->queued * sizeof(b->queue_len[0]));
	pthread_mutex_unlock(&b->lock);
	pthread_mutex_lock(&pl->lock);
	set_last(pl, frame, len);
	pthread_mutex_unlock(&pl->lock);
	return 0;
}
