/*
 * A caller of the library: java -cp "target/classes:$(cat target/cp.txt)" example/Example.java <serverUrl> <token> <file>
 */
import com.garrinex.open.client.BizStatusResponse;
import com.garrinex.open.client.CompositeResponse;
import com.garrinex.open.client.GarrinexDefaultClient;

public class Example {

	public static void main(String[] args) {
		GarrinexDefaultClient client = new GarrinexDefaultClient(args[0]);
		client.buildRequestClient(args[1]).addParam("biz_no", "1001").addParam("status", "SUCCESS")
				.addParam("remark", "not signed", true);

		CompositeResponse<String> raw = client.post("biz.status.get", "1.0");
		System.out.println("post:   " + raw.getSuccessResponse());
		CompositeResponse<BizStatusResponse> typed = client.post(BizStatusResponse.class, "biz.status.get", "1.0");
		System.out.println("typed:  status " + typed.getSuccessResponse().getStatus());
		CompositeResponse<String> got = client.get("biz.status.get", "1.0");
		System.out.println("get:    " + got.getSuccessResponse());

		client.buildRequestClient(args[1]).addParam("biz_no", "1001").addMultiPart("file", args[2]);
		CompositeResponse<String> upload = client.postForEntity("file.upload", "1.0");
		System.out.println("upload: " + upload.getSuccessResponse());

		// the server signs "note", which this caller leaves out of the sign
		client.addParam("note", "unsigned here", true);
		CompositeResponse<String> refused = client.post("biz.status.get", "1.0");
		System.out.println("error:  successful " + refused.isSuccessful() + ", code "
				+ refused.getErrorResponse().getCode() + ", message " + refused.getErrorResponse().getMessage());
	}
}
