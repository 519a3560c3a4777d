package com.google.studiobot.datamodel.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a [Blob] as its file location and MIME type; the content stays in its file. */
object BlobSerializer : KSerializer<Blob> {
  override val descriptor: SerialDescriptor = Blob.serializer().descriptor

  override fun serialize(encoder: Encoder, value: Blob) =
    encoder.encodeSerializableValue(Blob.serializer(), value)

  override fun deserialize(decoder: Decoder): Blob =
    decoder.decodeSerializableValue(Blob.serializer())
}
