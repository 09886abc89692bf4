/*
 * Derives a content encryption key from an ECDH shared secret. The setters load the secret and the
 * apu/apv party info. GetByteData packs these with the algorithm id and the key length into one
 * byte string. GetCek then hashes a counter plus that string with SHA-256 until it has enough key
 * bytes. setAgrrementData has to be called before GetCek, or both return null.
 */
package at.lanrotia.mobsig.library.jws;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.util.BigIntegers;

public class ECDHKeyDerivationData {

  private static final BigInteger TWO_COMPL_REF = BigInteger.ONE.shiftLeft(64);

  private byte[] agreement_data = null;
  /**
   * This field is public, so callers can also set raw bytes directly, bypassing setApu and its
   * decoding.
   */
  public byte[] apu = null;
  public byte[] apv = null;
  /**
   * Key length in bits. It sets how many bytes GetCek collects and is also written as the last 4
   * bytes of the derivation data.
   */
  public int keyLenBits = 256;
  /**
   * Written as ASCII behind a 4-byte length prefix; A256GCM gives a prefix of 7.
   */
  public String EncAlgoId = "A256GCM";

  /**
   * The value is written unsigned at the curve's field length, leading zeros included, as the
   * peer's key derivation expects it.
   */
  public void setAgrrementData(BigInteger agreement_data, int fieldSizeBytes)  {
    BigInteger tmp = agreement_data;
    // A negative value is shifted by 2^64. For example, -1 becomes 2^64-1.
    if (tmp.compareTo(BigInteger.ZERO)<0) {
      // negative number check
      tmp = tmp.add(TWO_COMPL_REF);
    }
    // For a 32-byte field, a secret whose top byte is zero still yields 32 bytes, starting with
    // 0x00.
    this.agreement_data = BigIntegers.asUnsignedByteArray(fieldSizeBytes, tmp);
  }

  public void setApu(String apu) {
    if (apu == null) {
      this.apu = null;
    }
    else {
      // If decoding yields null or fails, the raw UTF-8 bytes of the string are used instead.
      try {
        this.apu = JwHelper.base64UrlDecode(apu);
      }
      catch (RuntimeException e) {
        this.apu = null;
      }
      if (this.apu == null) {
        this.apu = apu.getBytes(StandardCharsets.UTF_8);
      }
    }
  }

  /**
   * Decodes like setApu, with the same fallback to the UTF-8 bytes.
   */
  public void setApv(String apv) {
    if (apv == null) {
      this.apv = null;
    }
    else {
      try {
        this.apv = JwHelper.base64UrlDecode(apv);
      }
      catch (RuntimeException e) {
        this.apv = null;
      }
      if (this.apv == null) {
        this.apv = apv.getBytes(StandardCharsets.UTF_8);
      }
    }
  }

  public byte[] GetCek() {
    try {
      byte[] data = GetByteData();

      // With the default 256 bits this is 32, which a single SHA-256 round fills. 512 bits needs
      // two rounds and gives 64 bytes.
      int roundlen = keyLenBits / 8;
      ByteArrayOutputStream keyStream = new ByteArrayOutputStream();
      // The counter starts at 1 and goes into each round as 4 big-endian bytes ahead of the data.
      int iCount = 1;

      // hash counter + data until enough key bytes are collected
      while (keyStream.size() < roundlen) {
        byte[] roundData;
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        WriteInt(dataStream, iCount);
        dataStream.write(data, 0, data.length);
        roundData = dataStream.toByteArray();

        SHA256Digest digest = new SHA256Digest();
        digest.update(roundData, 0, roundData.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);

        keyStream.write(hash, 0, hash.length);
        iCount += 1;
      }

      keyStream.flush();
      return keyStream.toByteArray();
    }
    catch (Exception e) {
    }
    // Any exception ends here as null, including the one raised when GetByteData returns null.
    return null;
  }

  public byte[] GetByteData() {
    if (this.agreement_data == null)
      return null;

    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      // agreement data
      stream.write(this.agreement_data, 0, this.agreement_data.length);

      // Each variable part gets a 4-byte length prefix. The layout is secret, len+alg, len+apu,
      // len+apv, then keyLenBits; an absent apu or apv is written as length 0 with no bytes.
      byte[] algIdArr = EncAlgoId.getBytes(StandardCharsets.US_ASCII);
      WriteInt(stream, algIdArr.length);
      stream.write(algIdArr, 0, algIdArr.length);

      if (this.apu == null) {
        WriteInt(stream, 0);
      }
      else {
        WriteInt(stream, this.apu.length);
        stream.write(this.apu, 0, this.apu.length);
      }

      if (this.apv == null) {
        WriteInt(stream, 0);
      }
      else {
        WriteInt(stream, this.apv.length);
        stream.write(this.apv, 0, this.apv.length);
      }

      // The default 256 bits is written as 00 00 01 00.
      WriteInt(stream, this.keyLenBits);

      stream.flush();
      return stream.toByteArray();
    }
    catch (Exception e) {
    }

    return null;
  }

  private void WriteInt(ByteArrayOutputStream stream, int valueInt) {
    // Always 4 bytes in big-endian order, so 7 becomes 00 00 00 07.
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.order(ByteOrder.BIG_ENDIAN);
    buffer.putInt(valueInt);
    byte[] bIntArr = buffer.array();
    stream.write(bIntArr, 0, bIntArr.length);
  }

}
