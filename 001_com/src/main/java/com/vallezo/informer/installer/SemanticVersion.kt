package com.vallezo.informer.installer

import java.text.ParseException

/**
 * Parses a semantic version string
 * @property major Major changes - non-compatible
 * @property minor Minor changes - compatible
 * @property patch Patch changes - compatible
 * @property preRelease The pre-release version
 * @property metaData Any meta data passed as part of the version.
 */
class SemanticVersion(val major: Int, val minor: Int, val patch: Int, val preRelease: String?, val metaData: String?) :
    Comparable<SemanticVersion> {

    companion object {
        private val semverRegex =
            "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-((?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)(?:\\.(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*))?(?:\\+([0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*))?\$".toRegex()

        /**
         * Parses a string into a semantic version
         * @param versionStr String version to parse
         */
        fun parse(versionStr: String): SemanticVersion {
            // The regex is anchored at both ends, so find() matches only when the whole string is
            // a valid version.
            val result = semverRegex.find(versionStr)
            result?.let {
                val groups = it.groupValues
                // Digit groups are capped only by the regex, so a component too large for Int
                // makes toInt() throw NumberFormatException rather than ParseException.
                val major = groups[1].toInt()
                val minor = groups[2].toInt()
                val patch = groups[3].toInt()
                // Optional groups that did not match come back as empty strings, which are stored
                // as null; "1.2.3" gives preRelease and metaData both null.
                val preRelease = if (groups[4].isBlank()) null else groups[4]
                val metaData = if (groups[5].isBlank()) null else groups[5]
                return SemanticVersion(major, minor, patch, preRelease, metaData)
            }
                ?: throw ParseException(
                    "The semantic version \"$versionStr\" could not be parsed based on Semantic Versioning 2.0.0 (https://semver.org)",
                    0
                )
        }

        private fun intCompare(thisOne: Int, thatOne: Int): Int {
            return if (thisOne < thatOne) -1 else if (thisOne == thatOne) 0 else 1
        }
    }

    /**
     * Generates a string value of a version.
     */
    override fun toString(): String {
        return when {
            preRelease != null && metaData != null -> "$major.$minor.$patch-$preRelease+$metaData"
            preRelease != null -> "$major.$minor.$patch-$preRelease"
            metaData != null -> "$major.$minor.$patch+$metaData"
            else -> "$major.$minor.$patch"
        }
    }

    /**
     * Returns zero if this object is equal to the specified [other] object, a negative number if it's less than [other], or a positive number
     * if it's greater than [other].
     */
    override fun compareTo(other: SemanticVersion): Int {
        // Major, then minor, then patch decide the order; metadata is never compared, so "1.0.0+a"
        // and "1.0.0+b" compare as equal.
        var result = intCompare(this.major, other.major)
        if (result == 0) {
            result = intCompare(this.minor, other.minor)
            if (result == 0) {
                result = intCompare(this.patch, other.patch)
                if (result == 0) {
                    // An empty pre-release counts the same as none.
                    val weArePreRelease = !this.preRelease.isNullOrEmpty()
                    val theyArePreRelease = !other.preRelease.isNullOrEmpty()

                    // A pre-release sorts before its release, so "1.0.0-rc" < "1.0.0". Two
                    // pre-releases are compared by dot-separated fields, so "1.0.0-rc.2" sorts
                    // before "1.0.0-rc.10".
                    result = if (weArePreRelease && !theyArePreRelease) {
                        // We are an older pre-release, fail to them
                        -1
                    } else if (!weArePreRelease && theyArePreRelease) {
                        // We are newer than them, win to them
                        1
                    } else if (!weArePreRelease && !theyArePreRelease) {
                        // Neither is a pre-release, so the versions are equal
                        0
                    } else {
                        // They both have pre-releases: numeric fields compare as numbers and
                        // before alphanumeric ones, which compare as strings; with all shared
                        // fields equal, fewer fields sort first.
                        val ours = this.preRelease!!.split('.')
                        val theirs = other.preRelease!!.split('.')
                        ours.zip(theirs).map { (a, b) ->
                            val aNumeric = a.all { it.isDigit() }
                            val bNumeric = b.all { it.isDigit() }
                            when {
                                aNumeric && bNumeric -> a.toBigInteger().compareTo(b.toBigInteger())
                                aNumeric -> -1
                                bNumeric -> 1
                                else -> a.compareTo(b)
                            }
                        }.firstOrNull { it != 0 } ?: intCompare(ours.size, theirs.size)
                    }
                }
            }
        }
        return result
    }
}

/**
 * Parses the string on every call and throws ParseException if it is not a valid version.
 */
@Throws(ParseException::class)
fun SemanticVersion.compareTo(other: String): Int {
    val otherParsed = SemanticVersion.parse(other)
    return this.compareTo(otherParsed)
}
