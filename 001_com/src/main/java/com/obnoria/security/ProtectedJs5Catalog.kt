package com.obnoria.security

import com.allabex.game.runetek5.config.IndexReference
import com.allabex.game.runetek5.js5.Whirlpool
import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * Identifies cache archives listed in `protected-archives.tsv` as reserved for post-login delivery.
 * Each entry is an index and an archive separated by a tab.
 */
object ProtectedJs5Catalog {
	const val RESOURCE_PATH = "/META-INF/obnoria/protected-archives.tsv"

	private const val MAXIMUM_CATALOG_BYTES = 2 * 1024 * 1024
	private const val MAXIMUM_ENTRIES = 100_000
	private const val VERSION_BYTES = 2
	private const val HEADER_BYTES = 5
	private const val SIZED_HEADER_BYTES = 9
	/**
	 * Leading zeros are rejected, so each number has one spelling; overflow past Int range is
	 * caught below by toIntOrNull.
	 */
	private val pattern = Regex("(0|[1-9][0-9]*)\\t(0|[1-9][0-9]*)")
	/** Indices whose archives may be listed in the catalog. */
	private val supportedIndices = setOf(
		IndexReference.INDEX_0.indexId,
		IndexReference.INDEX_1.indexId,
		IndexReference.INDEX_3.indexId,
		IndexReference.INDEX_7.indexId,
	)
	/**
	 * A missing resource yields an empty set, so nothing is protected and configuration is not
	 * required.
	 */
	private val addresses: Set<Long> = ProtectedJs5Catalog::class.java.getResourceAsStream(RESOURCE_PATH)
		?.use { input ->
			val bytes = input.readNBytes(MAXIMUM_CATALOG_BYTES + 1)
			require(bytes.size <= MAXIMUM_CATALOG_BYTES) { "Protected archive catalog exceeds the limit" }
			parse(String(bytes, Charsets.UTF_8))
		}
		.orEmpty()
	private val archivesByIndex = addresses.groupBy { (it ushr 32).toInt() }
		.mapValues { (_, values) -> values.map(Long::toInt).toIntArray() }
	private val resourceIds = addresses.mapTo(HashSet(addresses.size)) { address ->
		"js5-${(address ushr 32).toInt()}-${address.toInt()}"
	}

	fun contains(index: Int, archive: Int): Boolean = address(index, archive) in addresses

	/**
	 * Returns a copy so callers cannot alter the cached array.
	 */
	fun archives(index: Int): IntArray = archivesByIndex[index]?.copyOf() ?: IntArray(0)

	fun hasArchives(index: Int): Boolean = archivesByIndex[index]?.isNotEmpty() == true

	/** Checks that the given manifest resource ids are exactly the protected set. */
	fun matchesManifest(ids: Set<String>): Boolean = ids == resourceIds

	/** Validates the protected content session configuration when any archive is protected. */
	fun requireConfigured() {
		if (addresses.isNotEmpty()) ProtectedContentSession.validateConfiguration()
	}

	/** Parses the catalog text and returns the number of entries it contains. */
	@JvmStatic fun validateCatalog(text: String): Int = parse(text).size

	internal fun parse(text: String): Set<Long> {
		require(text.toByteArray(Charsets.UTF_8).size <= MAXIMUM_CATALOG_BYTES) {
			"Protected archive catalog exceeds the limit"
		}
		val entries = LinkedHashSet<Long>()
		for (line in text.lineSequence()) {
			// Blank lines, including the one after a trailing newline, are skipped.
			if (line.isEmpty()) continue
			val match = checkNotNull(pattern.matchEntire(line)) {
				"Expected index, tab, archive in protected archive catalog"
			}
			val index = checkNotNull(match.groupValues[1].toIntOrNull()) { "Invalid protected index" }
			val archive = checkNotNull(match.groupValues[2].toIntOrNull()) { "Invalid protected archive" }
			require(index in supportedIndices) { "Index $index has not been approved for post-login archive delivery" }
			// Adding returns false on a repeat, so a duplicate line fails parsing instead of being
			// silently merged.
			require(entries.add(address(index, archive))) { "Duplicate protected archive" }
			require(entries.size <= MAXIMUM_ENTRIES) { "Protected archive catalog exceeds the entry limit" }
		}
		return entries
	}

	/**
	 * Recognizes a native JS5 container followed by its two-byte version trailer, and verifies
	 * the CRC32 checksum, the version and the optional whirlpool digest.
	 */
	fun matchesNative(payload: ByteArray, crc: Int, digest: ByteArray?, version: Int): Boolean {
		if (payload.size < HEADER_BYTES + VERSION_BYTES) return false
		val compression = payload[0].toInt() and 0xff
		if (compression !in 0..2) return false
		val compressedBytes = ByteBuffer.wrap(payload, 1, 4).int
		val header = if (compression == 0) HEADER_BYTES else SIZED_HEADER_BYTES
		// The declared length must account for every byte: header, compressed body and the
		// two-byte version trailer, so truncated or padded payloads are rejected; a negative
		// length is refused before the sum is formed in Long arithmetic.
		if (compressedBytes < 0 || payload.size.toLong() != header.toLong() + compressedBytes + VERSION_BYTES) return false
		// The checksum and digest cover the container only, never the version trailer.
		val checksum = CRC32().apply { update(payload, 0, payload.size - VERSION_BYTES) }
		if (checksum.value.toInt() != crc) return false
		val trailer = ((payload[payload.size - 2].toInt() and 0xff) shl 8) or (payload.last().toInt() and 0xff)
		// Only the low 16 bits of the version are stored, so it is compared masked.
		if (trailer != version and 0xffff) return false
		return digest == null || (
			digest.size == 64 &&
				digest.contentEquals(Whirlpool.calculateDigest(payload, 0, payload.size - VERSION_BYTES))
			)
	}

	/**
	 * Packs the index into the high 32 bits and the archive, masked as unsigned, into the low 32;
	 * index 3, archive 7 becomes 0x0000000300000007.
	 */
	private fun address(index: Int, archive: Int): Long = (index.toLong() shl 32) or (archive.toLong() and 0xffff_ffffL)
}
