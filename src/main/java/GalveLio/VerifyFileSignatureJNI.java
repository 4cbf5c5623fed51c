package GalveLio;

/**
 * Verifies the signature on a file provided its path.
 * It determines if the file is signed and if the signer
 * is valid.
 *
 */
class VerifyFileSignatureJNI {

	/**
	 * Determines if the file is signed by a certificate whose
	 * CN matches strCommonName.
	 * 
	 * @param path indicates the path to the file that is to be 
	 * validated by signature.
	 * @param strCommonName string the certificate of the signed file 
	 * must match for it to be recognized as valid.
	 * @return true if the file checks valid. 
	 */
	public native boolean IsValid(String path, String strCommonName);
}
