/*
 * Glide cache key holding only a timestamp, so loads of the same model with different timestamps
 * count as different entries. equals, hashCode and the disk-cache digest all come from that one
 * long.
 */
package com.melvarex.utils;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class TimestampGlideSignature implements Key {

	private final long currentTimestamp;

	public TimestampGlideSignature(long timestamp) {
		this.currentTimestamp = timestamp;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof TimestampGlideSignature) && (this.currentTimestamp == ((TimestampGlideSignature) obj).currentTimestamp);
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low 32, the same result as Long.hashCode.
		return (int) (this.currentTimestamp ^ (this.currentTimestamp >>> 32));
	}

	@Override
	public void updateDiskCacheKey(MessageDigest md) {
		// The digest gets the whole 64-byte buffer: the long's 8 big-endian bytes, then the
		// untouched rest.
		md.update(ByteBuffer.allocate(64).putLong(this.currentTimestamp).array());
	}
}
