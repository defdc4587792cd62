/*
 * ITU-T G.711 A-law for com.ralrenia.G711Codec: 16-bit little-endian PCM in, one A-law byte
 * per sample out, and back.
 */
#include <jni.h>

/* One 16-bit sample -> one A-law byte, the even bits inverted. */
static unsigned char linear_to_alaw(int pcm)
{
	int mask = 0xD5;
	int seg = 0;
	int code;

	pcm >>= 3;
	if (pcm < 0) {
		mask = 0x55;
		pcm = -pcm - 1;
	}
	while (seg < 8 && pcm > (0x20 << seg) - 1)
		seg++;
	if (seg == 8)
		return (unsigned char) (0x7F ^ mask);
	code = seg << 4;
	code |= (seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F;
	return (unsigned char) (code ^ mask);
}

static int alaw_to_linear(unsigned char alaw)
{
	int seg;
	int pcm;

	alaw ^= 0x55;
	seg = (alaw & 0x70) >> 4;
	pcm = ((alaw & 0x0F) << 4) + (seg == 0 ? 8 : 0x108);
	if (seg > 1)
		pcm <<= seg - 1;
	return (alaw & 0x80) ? pcm : -pcm;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrenia_G711Codec_g711aEncode(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
	jint n = size / 2;
	jbyteArray out = (*env)->NewByteArray(env, n);
	jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *alaw = (*env)->GetByteArrayElements(env, out, NULL);
	jint i;

	for (i = 0; i < n; i++) {
		short sample = (short) ((pcm[2 * i] & 0xFF) | ((pcm[2 * i + 1] & 0xFF) << 8));
		alaw[i] = (jbyte) linear_to_alaw(sample);
	}
	(*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, alaw, 0);
	return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrenia_G711Codec_g711aDecode(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
	jbyteArray out = (*env)->NewByteArray(env, size * 2);
	jbyte *alaw = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
	jint i;

	for (i = 0; i < size; i++) {
		int sample = alaw_to_linear((unsigned char) alaw[i]);
		pcm[2 * i] = (jbyte) (sample & 0xFF);
		pcm[2 * i + 1] = (jbyte) ((sample >> 8) & 0xFF);
	}
	(*env)->ReleaseByteArrayElements(env, data, alaw, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, pcm, 0);
	return out;
}
