package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * One graveyard entry; sealed, so the "type" discriminator decodes without a serializers module.
 */
@Serializable
sealed class Removal
