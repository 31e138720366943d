package seltato;

/** Parameters of the AES MAC: AES-CMAC with a 16-byte SSC as its first block. */
public class MacParams {
}
