/*
 * Stand-in for the iSetup engine's native library iSetupNI.dll, which can't be had here.
 * It implements the native methods of ISUpdate, ISPlayer, ISEther, IEFeatures and IEFeature
 * over its own tables. A product file holds Name=Value lines, the product's properties;
 * each Feature.<id>=<bytes> names a feature and its download size. Play writes setup.log,
 * the selected features, in the target folder. The engine's dialogs are not rebuilt.
 * The classes' handle fields hold indexes into the tables below; index 0 is none.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define	FAILED	1

typedef struct
{
	int		player;		/* the player that opened it, 0 once let go */
	char	*target;
	int		installed;
	int		playing;
} Product;

typedef struct
{
	int		product;	/* -1 once let go */
	char	kind;		/* 'P' property, 'T' text substitution, 'F' feature */
	char	*name;
	char	*value;		/* for a feature, its size in bytes */
	int		selected;
} Entry;

static Product	*products;
static int		nproducts = 1;
static Entry	*entries;
static int		nentries = 1;
static int		nplayers;
static int		version[4];		/* the iSetup version installed */

/* A copy of s, NULL for a null string */
static char *copy(JNIEnv *env, jstring s)
{
	const char	*chars;
	char		*result;

	if (s == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	result = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return result;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static int handle(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void sethandle(JNIEnv *env, jobject obj, const char *name, int value)
{
	(*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static void setobject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
	(*env)->SetObjectField(env, obj, field(env, obj, name, sig), value);
}

static jobject create(JNIEnv *env, const char *name)
{
	jclass	cls = (*env)->FindClass(env, name);

	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* The product an ISEther stands for, NULL when it has none open */
static Product *product(JNIEnv *env, jobject ether)
{
	int	p = handle(env, ether, "pSetupEther");

	return (p > 0 && p < nproducts && products[p].player) ? &products[p] : NULL;
}

/* The index of a product's entry, 0 when it has none of that name */
static int find(int product, char kind, const char *name)
{
	int	i;

	for (i = 1; name != NULL && i < nentries; i++)
		if (entries[i].product == product && entries[i].kind == kind && strcmp(entries[i].name, name) == 0)
			return i;
	return 0;
}

/* Sets an entry, taking name and value */
static void set(int product, char kind, char *name, char *value)
{
	int	i = find(product, kind, name);

	if (i == 0)
	{
		entries = realloc(entries, (nentries + 1) * sizeof *entries);
		i = nentries++;
		entries[i].product = product;
		entries[i].kind = kind;
		entries[i].name = name;
		entries[i].selected = 1;
	}
	else
	{
		free(name);
		free(entries[i].value);
	}
	entries[i].value = value;
}

static jstring string(JNIEnv *env, int i)
{
	return (i && entries[i].value) ? (*env)->NewStringUTF(env, entries[i].value) : NULL;
}

static jstring get(JNIEnv *env, jobject ether, char kind, jstring name)
{
	char	*chars = copy(env, name);
	int		i = find(handle(env, ether, "pSetupEther"), kind, chars);

	free(chars);
	return string(env, i);
}

static jint put(JNIEnv *env, jobject ether, char kind, char *name, jstring value)
{
	if (product(env, ether) == NULL || name == NULL)
	{
		free(name);
		return FAILED;
	}
	set(handle(env, ether, "pSetupEther"), kind, name, copy(env, value));
	return 0;
}

/* The feature an IEFeature stands for, NULL when none */
static Entry *feature(JNIEnv *env, jobject obj)
{
	int	i = handle(env, obj, "pEtherFeature");

	return (i > 0 && i < nentries && entries[i].kind == 'F' && entries[i].product > 0) ? &entries[i] : NULL;
}

static int parse(const char *s, int v[4])
{
	return s != NULL && sscanf(s, "%d,%d,%d,%d", &v[0], &v[1], &v[2], &v[3]) == 4;
}

/**************************************************************************************************
*  I S U p d a t e
**************************************************************************************************/
JNIEXPORT jboolean JNICALL Java_ISUpdate_NeedToUpdate(JNIEnv *env, jobject update, jstring Version)
{
	char	*chars = copy(env, Version);
	int		v[4], k, newer = 0;

	if (parse(chars, v))
		for (k = 0; k < 4 && v[k] >= version[k]; k++)
			if (v[k] > version[k])
			{
				newer = 1;
				break;
			}
	free(chars);
	return newer;
}

JNIEXPORT jboolean JNICALL Java_ISUpdate_InstalliSetup(JNIEnv *env, jobject update, jstring BinDir)
{
	char	*dir = copy(env, BinDir), path[4096], line[64] = "";
	FILE	*file;

	snprintf(path, sizeof path, "%s\\iSetup.ver", dir ? dir : "");
	free(dir);
	if ((file = fopen(path, "r")) == NULL)
		return JNI_FALSE;
	fgets(line, sizeof line, file);
	fclose(file);
	return parse(line, version);
}

/**************************************************************************************************
*  I S P l a y e r
**************************************************************************************************/
JNIEXPORT jint JNICALL Java_ISPlayer_Initialize(JNIEnv *env, jobject player)
{
	sethandle(env, player, "pSetupPlayer", ++nplayers);
	return 0;
}

JNIEXPORT void JNICALL Java_ISPlayer_Finalize(JNIEnv *env, jobject player)
{
	int	i, p = handle(env, player, "pSetupPlayer");

	for (i = 1; p && i < nentries; i++)
		if (entries[i].product > 0 && products[entries[i].product].player == p)
		{
			free(entries[i].name);
			free(entries[i].value);
			entries[i].product = -1;
		}
	for (i = 1; p && i < nproducts; i++)
		if (products[i].player == p)
		{
			free(products[i].target);
			products[i].player = 0;
		}
}

JNIEXPORT jobject JNICALL Java_ISPlayer_Open(JNIEnv *env, jobject player, jstring Product)
{
	char	*path = copy(env, Product), line[4096], *value;
	FILE	*file;
	int		p, count = 0;
	jobject	ether, features;

	errno = ENOENT;
	file = path ? fopen(path, "r") : NULL;
	free(path);
	if (file == NULL)
	{
		sethandle(env, player, "nLastError", errno);
		return NULL;
	}
	products = realloc(products, (nproducts + 1) * sizeof *products);
	p = nproducts++;
	products[p].player = handle(env, player, "pSetupPlayer");
	products[p].target = NULL;
	products[p].installed = products[p].playing = 0;
	while (fgets(line, sizeof line, file))
	{
		line[strcspn(line, "\r\n")] = '\0';
		if ((value = strchr(line, '=')) == NULL)
			continue;
		*value++ = '\0';
		set(p, 'P', strdup(line), strdup(value));
		if (strncmp(line, "Feature.", 8) == 0)
		{
			count += find(p, 'F', line + 8) == 0;
			set(p, 'F', strdup(line + 8), strdup(value));
		}
	}
	fclose(file);

	features = create(env, "IEFeatures");
	sethandle(env, features, "pEtherFeatures", p);
	sethandle(env, features, "Count", count);
	ether = create(env, "ISEther");
	sethandle(env, ether, "pSetupEther", p);
	setobject(env, ether, "FileToOpen", "Ljava/lang/String;", Product);
	setobject(env, ether, "ProductName", "Ljava/lang/String;", string(env, find(p, 'P', "ProductName")));
	setobject(env, ether, "Features", "LIEFeatures;", features);
	sethandle(env, player, "nLastError", 0);
	return ether;
}

/**************************************************************************************************
*  I S E t h e r
**************************************************************************************************/
JNIEXPORT jboolean JNICALL Java_ISEther__1IsInstalled(JNIEnv *env, jobject ether)
{
	Product	*pr = product(env, ether);

	return pr && pr->installed;
}

JNIEXPORT jboolean JNICALL Java_ISEther__1IsPlaying(JNIEnv *env, jobject ether)
{
	Product	*pr = product(env, ether);

	return pr && pr->playing;
}

JNIEXPORT jstring JNICALL Java_ISEther__1GetTargetDir(JNIEnv *env, jobject ether)
{
	Product	*pr = product(env, ether);

	return (*env)->NewStringUTF(env, (pr && pr->target) ? pr->target : "");
}

JNIEXPORT jint JNICALL Java_ISEther__1SetTargetDir(JNIEnv *env, jobject ether, jstring custPath)
{
	Product	*pr = product(env, ether);

	if (pr == NULL)
		return FAILED;
	free(pr->target);
	pr->target = copy(env, custPath);
	return 0;
}

JNIEXPORT jint JNICALL Java_ISEther__1SetSetupType(JNIEnv *env, jobject ether, jstring custType)
{
	return put(env, ether, 'P', strdup("SetupType"), custType);
}

JNIEXPORT jint JNICALL Java_ISEther__1GetDownloadSize(JNIEnv *env, jobject ether)
{
	int	i, p = handle(env, ether, "pSetupEther"), size = 0;

	for (i = 1; i < nentries; i++)
		if (entries[i].product == p && entries[i].kind == 'F' && entries[i].selected)
			size += atoi(entries[i].value);
	return size;
}

JNIEXPORT jstring JNICALL Java_ISEther__1GetProperty(JNIEnv *env, jobject ether, jstring Property)
{
	return get(env, ether, 'P', Property);
}

JNIEXPORT jint JNICALL Java_ISEther__1SetProperty(JNIEnv *env, jobject ether, jstring Property, jstring newVal)
{
	return put(env, ether, 'P', copy(env, Property), newVal);
}

JNIEXPORT jstring JNICALL Java_ISEther__1GetTextSub(JNIEnv *env, jobject ether, jstring subKey)
{
	return get(env, ether, 'T', subKey);
}

JNIEXPORT jint JNICALL Java_ISEther__1SetTextSub(JNIEnv *env, jobject ether, jstring subKey, jstring newVal)
{
	return put(env, ether, 'T', copy(env, subKey), newVal);
}

JNIEXPORT jint JNICALL Java_ISEther__1Play(JNIEnv *env, jobject ether)
{
	Product	*pr = product(env, ether);
	int		i, p = handle(env, ether, "pSetupEther"), result;
	char	path[4096];
	FILE	*log;

	if (pr == NULL || pr->target == NULL || *pr->target == '\0')
		return FAILED;
	pr->playing = 1;
	mkdir(pr->target, 0755);
	snprintf(path, sizeof path, "%s/setup.log", pr->target);
	log = fopen(path, "w");
	result = log ? 0 : errno;
	if (log)
	{
		for (i = 1; i < nentries; i++)
			if (entries[i].product == p && entries[i].kind == 'F' && entries[i].selected)
				fprintf(log, "%s\n", entries[i].name);
		fclose(log);
		pr->installed = 1;
	}
	pr->playing = 0;
	return result;
}

/* The engine's dialogs are not rebuilt */
JNIEXPORT jint JNICALL Java_ISEther__1Show(JNIEnv *env, jobject ether)
{
	return 0;
}

/**************************************************************************************************
*  I E F e a t u r e s   and   I E F e a t u r e
**************************************************************************************************/
JNIEXPORT jobject JNICALL Java_IEFeatures__1Item(JNIEnv *env, jobject features, jstring featureID)
{
	char	*id = copy(env, featureID);
	int		i = find(handle(env, features, "pEtherFeatures"), 'F', id);
	jobject	item = NULL;

	free(id);
	if (i)
	{
		item = create(env, "IEFeature");
		sethandle(env, item, "pEtherFeature", i);
		setobject(env, item, "Name", "Ljava/lang/String;", featureID);
		setobject(env, item, "Features", "LIEFeatures;", features);
	}
	return item;
}

JNIEXPORT jboolean JNICALL Java_IEFeature__1GetState(JNIEnv *env, jobject item)
{
	Entry	*e = feature(env, item);

	return e && e->selected;
}

JNIEXPORT jint JNICALL Java_IEFeature__1SetState(JNIEnv *env, jobject item, jboolean newVal)
{
	Entry	*e = feature(env, item);

	if (e == NULL)
		return FAILED;
	e->selected = newVal;
	return 0;
}
