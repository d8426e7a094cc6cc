package de.ei.eas2.threads.receiver;

import static de.ei.eas2.TestServer.as2Cert;
import static de.ei.eas2.TestServer.certificate;
import static de.ei.eas2.TestServer.keyPair;
import static de.ei.eas2.TestServer.keyStore;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.ei.eas2.TestDatabase;
import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.As2KeyStore;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;

/**
 * Round trip of the S/MIME layers: a partner compresses, signs and encrypts with BouncyCastle,
 * MimeDecoder decodes with the keys from the database.
 */
public class MimeDecoderTest {
	public static final byte[] PAYLOAD = "UNA:+.? 'UNB+UNOC:3+PARTNER+ME'\r\nbinary \u0000\u00ff end".getBytes(StandardCharsets.ISO_8859_1);
	static final String DNO = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256, sha1";

	private static KeyPair ourKeys;
	private static X509Certificate ourCert;
	private static KeyPair partnerKeys;
	private static X509Certificate partnerCert;
	/** the partner as we know it: our key to decrypt and sign, its certificate to verify */
	private static Partner partner;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.create();
		CertService.setGlobalDefaultCertAliasGetter(i -> null);
		ourKeys = keyPair();
		ourCert = certificate(ourKeys, "CN=us");
		partnerKeys = keyPair();
		partnerCert = certificate(partnerKeys, "CN=partner");
		Database db = new Database();
		db.addAs2Cert(as2Cert("us", keyStore("us", ourKeys, ourCert)));
		db.addAs2Cert(as2Cert("us-cert", keyStore("us-cert", null, ourCert)));
		db.addAs2Cert(as2Cert("partner", keyStore("partner", null, partnerCert)));
		partner = new Partner();
		partner.setPartnerCerts(List.of(partnerCert("us", true), partnerCert("partner", false)));
	}

	@Test
	void decodesCompressedSignedEncryptedMessage() throws Exception {
		MimeBodyPart signed = signedCompressedPayload(partnerKeys, partnerCert);
		MimeDecoder decoder = decode(encrypt(serialize(signed), ourCert));

		ErrorState err = decoder.getErrorState();
		assertFalse(err.hasError(), err.getErrorMessage());
		MimeHelper.BinaryMailBodyPart part = MimeHelper.convMime2BinParts(decoder.getResult()).get(0);
		assertArrayEquals(PAYLOAD, part.getContent());
		assertEquals("order.edi", part.getName());
		assertEquals(PAYLOAD.length, decoder.getFileSize());
		assertEquals("partner", decoder.getVerifiedCertKeyAlias());
		assertEquals(partnerCert.getSerialNumber().toString(), decoder.getVerifiedCertSerialNumber());

		assertEquals(senderMic(signed), decoder.getMessageDigest());
	}

	/** the sender's MIC (SHA-256): over the signed entity (the compressed part with its headers) */
	static String senderMic(MimeBodyPart signed) throws Exception {
		MimeMultipart mm = (MimeMultipart) signed.getContent();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		mm.getBodyPart(0).writeTo(content);
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content.toByteArray()));
	}

	@Test
	void reportsWrongKey() throws Exception {
		KeyPair otherKeys = keyPair();
		MimeDecoder decoder = decode(encrypt(serialize(signedCompressedPayload(partnerKeys, partnerCert)), certificate(otherKeys, "CN=someone else")));

		assertTrue(decoder.getErrorState().isDecryptErr());
		assertNotNull(decoder.getResult());
		assertEquals(null, decoder.getMessageDigest());
	}

	@Test
	void reportsBrokenSignature() throws Exception {
		String signed = new String(serialize(signedCompressedPayload(partnerKeys, partnerCert)), StandardCharsets.ISO_8859_1);
		String tampered = signed.replace("S/MIME Compressed Message", "S/MIME Compressed Massage");
		MimeDecoder decoder = decode(encrypt(tampered.getBytes(StandardCharsets.ISO_8859_1), ourCert));

		assertTrue(decoder.getErrorState().isVerifyErr());
		assertFalse(decoder.getErrorState().isDecryptErr());
		assertEquals(null, decoder.getVerifiedCertKeyAlias());
	}

	@Test
	void signedMdnVerifiesAtThePartner() throws Exception {
		Partner us = new Partner();
		us.setMyid("ME");
		us.setHisid("PARTNER");
		us.setPartnerCerts(List.of(partnerCert("us", true)));
		Enveloper enveloper = new Enveloper(Optional.of(1L));
		enveloper.setPartner(us);
		enveloper.setOrigMsgid("<42@partner>");
		MimerForMdn mim = new MimerForMdn();
		mim.process(enveloper.createMDN(new ErrorState(), "bWlj", "sha-256", true));
		Signer signer = new Signer(us);
		signer.process(mim.getMimeBodyPart());
		byte[] signedMdn = signer.getRawProcessingResult();

		// the partner's side: it knows our certificate
		Partner atPartner = new Partner();
		atPartner.setPartnerCerts(List.of(partnerCert("us-cert", false)));
		MimeDecoder decoder = new MimeDecoder(atPartner);
		decoder.decodeData(new MimeMessage(null, new ByteArrayInputStream(signedMdn)));
		assertFalse(decoder.getErrorState().hasError(), decoder.getErrorState().getErrorMessage());
		assertTrue(decoder.getResult().isMimeType("multipart/report"));

		DeEnveloper deEnveloper = new DeEnveloper();
		for (MimeHelper.BinaryMailBodyPart p : MimeHelper.convMime2BinParts(decoder.getResult())) {
			deEnveloper.scanMdn(p.getContent());
		}
		assertEquals("<42@partner>", deEnveloper.getHeaderValue("mdn_original-message-id"));
		assertEquals(DeEnveloper.MdnDisposition.DispositionType.processed,
				DeEnveloper.parseDisposition(deEnveloper.getHeaderValue("mdn_disposition")).type);
		assertEquals("bWlj", DeEnveloper.getMicFromRCM(deEnveloper.getHeaderValue("mdn_received-content-mic")).getMic());
	}

	private static MimeDecoder decode(byte[] message) throws Exception {
		MimeDecoder decoder = new MimeDecoder(partner);
		decoder.setCurrentErrorState(new ErrorState());
		decoder.setMicRequest(DeEnveloper.getMicFromDNO(DNO));
		decoder.decodeData(new MimeMessage(null, new ByteArrayInputStream(message)));
		return decoder;
	}

	/** the partner's payload, compressed, then signed with its key */
	public static MimeBodyPart signedCompressedPayload(KeyPair partnerKeys, X509Certificate partnerCert) throws Exception {
		MimeBodyPart payload = new MimeBodyPart();
		payload.setDataHandler(new DataHandler(new ByteArrayDataSource(PAYLOAD, "application/edifact")));
		payload.setFileName("order.edi");
		payload.setHeader("Content-Transfer-Encoding", "binary");
		MimeBodyPart compressed = new SMIMECompressedGenerator().generate(payload, new ZlibCompressor());

		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(As2KeyStore.PROVIDER)
				.build("SHA256withRSA", partnerKeys.getPrivate(), partnerCert));
		gen.addCertificates(new JcaCertStore(List.of(partnerCert)));
		MimeMultipart mm = gen.generate(compressed);
		MimeBodyPart signed = new MimeBodyPart();
		signed.setContent(mm, mm.getContentType());
		signed.setHeader("Content-Type", mm.getContentType());
		return signed;
	}

	/** the AS2 message: the entity encrypted for the certificate, with AS2 headers */
	static byte[] encrypt(byte[] entity, X509Certificate recipient) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("AS2-From: PARTNER\r\nAS2-To: ME\r\nMessage-ID: <42@partner>\r\n".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(envelope(entity, recipient));
		return out.toByteArray();
	}

	/** the entity encrypted for the certificate, as a MIME entity */
	public static byte[] envelope(byte[] entity, X509Certificate recipient) throws Exception {
		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider(As2KeyStore.PROVIDER));
		return serialize(gen.generate(new MimeBodyPart(new ByteArrayInputStream(entity)),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(As2KeyStore.PROVIDER).build()));
	}

	public static byte[] serialize(MimeBodyPart part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.writeTo(out);
		return out.toByteArray();
	}

	public static PartnerCert partnerCert(String alias, boolean privateKey) {
		PartnerCert pc = new PartnerCert();
		pc.setKeyAlias(alias);
		pc.setPrivateKey(privateKey);
		pc.setToUseFrom(new Timestamp(System.currentTimeMillis() - 60000L));
		return pc;
	}
}
