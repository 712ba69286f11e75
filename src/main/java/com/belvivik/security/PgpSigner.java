/*
 * Signs byte arrays into an OpenPGP message and verifies such messages, returning the signed
 * content. A caller must pass a key to loadKey first: sign needs a secret key plus its passphrase,
 * while verify accepts a public or secret key. sign writes a one-pass signature header, the
 * literal data and then the signature, all inside one compressed packet, and verify reads them
 * back in that same order. The constructor registers the Spongy Castle provider when none named SC
 * exists, since both methods ask for that provider by name.
 */
package com.belvivik.security;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.BCPGOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignature;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * Implementation of Signer using PGP.
 *
 */
public class PgpSigner implements Signer {
	private CryptoKey key;
	/**
	 * When true, sign wraps its output in ASCII armor; verify accepts armored or binary input
	 * either way.
	 */
	private boolean enable_armor = false;
	private int compression = PGPCompressedData.ZIP;
	private int hash = HashAlgorithmTags.SHA256;
	/**
	 * Stored as the file name of the literal data packet; verify returns the content without
	 * checking it.
	 */
	private String file_name;
	
	/**
	 * Constructor.
	 */
	public PgpSigner() {
		file_name = Environment.getExternalStorageDirectory() + "/belvivik_data";
		// Only inserts the provider when it is absent, so constructing many signers registers it
		// once.
		if (Security.getProvider("SC") == null) {
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
		}
	}
	
	/**
	 * Is the current key loaded good for signature verification?
	 * 
	 * @return True or false.
	 */
	public boolean goodForVerification() {
		return (key != null && (key.getKeyType() == CryptoKeyType.PUBLIC || key.getKeyType() == CryptoKeyType.SECRET));
	}
	
	/**
	 * Is the current key good for signing?
	 * 
	 * @return True or false.
	 */
	public boolean goodForSigning() {
		return (key != null && key.getKeyType() == CryptoKeyType.SECRET);
	}
	
	/* (non-Javadoc)
	 * @see com.belvivik.security.Signer#loadKey(com.belvivik.security.CryptoKey)
	 */
	@Override
	public void loadKey(CryptoKey key) throws Signer.SignerException {
		if (key == null) {
			throw new IllegalArgumentException("Key cannot be null.");
		}
		if (key.getKeyType() != CryptoKeyType.PUBLIC && key.getKeyType() != CryptoKeyType.SECRET) {
			throw new SignerException("Incorrect key type.");
		}
		this.key = key;
	}

	/* (non-Javadoc)
	 * @see com.belvivik.security.Signer#sign(byte[], java.lang.String)
	 */
	@Override
	public byte[] sign(byte[] in, String passphrase) throws Signer.SignerException {
		// An empty passphrase passes this check; only null is rejected.
		if (in == null || passphrase == null || in.length == 0) {
			throw new IllegalArgumentException("No input to sign.");
		}
		if (!goodForSigning()) {			
			throw new IllegalArgumentException("Key is not loaded or of incorrect type.");
		}
		ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		OutputStream out = byte_out;
		if (enable_armor) {
			out = new ArmoredOutputStream(byte_out);
		}
		try {
	        PGPSecretKey secKey = key.getSecretKey();
	        // Decrypts the private key with the passphrase; if this fails, the catch below reports
	        // it as "Unable to sign.".
	        PGPPrivateKey pvk = secKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("SC").build(passphrase.toCharArray()));
	        PGPPublicKey pubk = secKey.getPublicKey();
		    PGPSignatureGenerator sGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(secKey.getPublicKey().getAlgorithm(), hash).setProvider("SC"));
		    sGen.init(PGPSignature.BINARY_DOCUMENT, pvk);
		    @SuppressWarnings("unchecked")
			Iterator<String> it = pubk.getUserIDs();
		    // The first user ID becomes the signer user ID subpacket, so a key without any user ID
		    // cannot sign.
		    if (!it.hasNext()) {
		    	throw new SignerException("No user ID.");
		    }
		    PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
		    spGen.setSignerUserID(false, (String) it.next());
		    sGen.setHashedSubpackets(spGen.generate());
		    PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(compression);
		    BCPGOutputStream bOut = new BCPGOutputStream(cGen.open(out));
		    // The one-pass header must come before the literal data, so that a reader can hash the
		    // content while streaming it and then check the trailing signature.
		    sGen.generateOnePassVersion(false).encode(bOut);
		    PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
		    OutputStream lout = lGen.open(bOut, PGPLiteralData.BINARY, file_name, in.length, new Date());
		    lout.write(in);
		    // The signature covers exactly the raw input bytes written into the literal packet.
		    sGen.update(in);
		    // Closing order matters: the literal packet ends first, then the signature is appended
		    // inside the compressed stream, then compression ends, and closing out writes the
		    // armor trailer when armor is on.
		    lGen.close();
		    sGen.generate().encode(bOut);
		    cGen.close();
		    out.close();
		} catch (Exception e) {
			throw new SignerException("Unable to sign.", e);
		}
		return byte_out.toByteArray();
	}

	/* (non-Javadoc)
	 * @see com.belvivik.security.Signer#verify(byte[])
	 */
	@Override
	public byte[] verify(byte[] in) throws Signer.SignerException {
		if (in == null || in.length == 0) {
			throw new IllegalArgumentException("No input to verify.");
		}
		if (!goodForVerification()) {			
			throw new IllegalArgumentException("Key is not loaded or of incorrect type.");
		}
		ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		try {
			ByteArrayInputStream byte_in = new ByteArrayInputStream(in);
	        // Detects ASCII armor and strips it if present, so binary and armored messages both
	        // parse.
	        InputStream decoder_in = PGPUtil.getDecoderStream(byte_in);
	        PGPObjectFactory pgpFact = new PGPObjectFactory(decoder_in);
	        // Expects exactly the layout sign produces; any other first packet fails the cast, and
	        // that error is wrapped below.
	        PGPCompressedData comData = (PGPCompressedData) pgpFact.nextObject();
	        PGPObjectFactory pgpFact1 = new PGPObjectFactory(comData.getDataStream());
	        PGPOnePassSignatureList list = (PGPOnePassSignatureList) pgpFact1.nextObject();
	        PGPOnePassSignature ops = list.get(0);
	        PGPPublicKey pub = key.getPublicKey();
	        // Rejects a message signed by a different key before any hashing; a loaded secret key
	        // is compared through its public part.
	        if (ops.getKeyID() != pub.getKeyID()) {
	        	throw new SignerException("Key IDs mismatch: " + ops.getKeyID() + " <> " + pub.getKeyID());
	        }
			PGPLiteralData literal = (PGPLiteralData) pgpFact1.nextObject();
	        InputStream sig_in = literal.getInputStream();
	        ops.init(new JcaPGPContentVerifierBuilderProvider().setProvider("SC"), pub);
	        int ch;
	        // Each content byte both feeds the verifier and is copied to the returned output.
	        while ((ch = sig_in.read()) >= 0) {
	        	ops.update((byte) ch);
	        	byte_out.write(ch);
	        }
			PGPSignatureList sigList = (PGPSignatureList) pgpFact1.nextObject();
			// Only the first signature in the list is checked.
			if (!ops.verify(sigList.get(0))) {
				throw new SignerException("Signature verification failed.");
			}
		} catch (SignerException e) {
			// Rethrown unchanged so that this method's own messages are not wrapped a second time.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignerException(e);
		}
		return byte_out.toByteArray();
	}

	/* (non-Javadoc)
	 * @see com.belvivik.security.Signer#status()
	 */
	@Override
	public int status() {
		// Always reports 0.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.belvivik.security.Signer#reset()
	 */
	@Override
	public void reset() {	
	}

}
